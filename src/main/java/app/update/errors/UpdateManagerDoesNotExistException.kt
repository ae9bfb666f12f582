package app.update.errors

/**
 * A CodedException whose code is always UpdateManagerDoesNotExist.
 */
class UpdateManagerDoesNotExistException(message: String) :
    CodedException("UpdateManagerDoesNotExist", message)
