package app.update.errors

/**
 * A CodedException whose code is always UpdateManagerExists.
 */
class UpdateManagerExistsException(message: String) :
    CodedException("UpdateManagerExists", message)
