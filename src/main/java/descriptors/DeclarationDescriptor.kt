package descriptors

/**
 * A declared element of the type model.
 */
interface DeclarationDescriptor
