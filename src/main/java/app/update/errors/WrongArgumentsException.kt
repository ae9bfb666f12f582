package app.update.errors

/**
 * A CodedException whose code is always WrongArguments.
 */
class WrongArgumentsException(message: String) :
    CodedException("WrongArguments", message)
