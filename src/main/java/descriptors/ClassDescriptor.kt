package descriptors

import types.SimpleType

interface ClassDescriptor : DeclarationDescriptor {
    /** The type of the class with its own type parameters as arguments. */
    val defaultType: SimpleType
}
