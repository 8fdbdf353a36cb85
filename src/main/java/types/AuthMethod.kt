package types

/**
 * A type of the type model; SimpleType is the plain, non-flexible kind.
 */
abstract class AuthMethod
