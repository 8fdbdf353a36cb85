package types

abstract class SimpleType : AuthMethod()
