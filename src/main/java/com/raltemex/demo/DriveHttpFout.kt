/*
 * An IOException that carries an HTTP status, with the message "Drive HTTP <status>".
 */
package com.raltemex.demo

import java.io.IOException

internal class DriveHttpFout(val status: Int) : IOException("Drive HTTP $status")
