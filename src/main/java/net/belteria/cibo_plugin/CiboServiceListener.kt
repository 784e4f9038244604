/*
 * Receives JSON data and errors, login results and stop requests from CiboService.
 */
package net.belteria.cibo_plugin

import net.belteria.cibo.Error

interface CiboServiceListener {

    fun onHandleError(error: String)

    fun onHandleData(data: String)

    fun onDidLogin()

    fun onDidLoginFailed(error: Error)

    fun onStopService()
}
