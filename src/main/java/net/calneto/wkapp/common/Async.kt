/*
 * Runs a Runnable on ThreadManager's thread pool by wrapping it in another Runnable.
 */
package net.calneto.wkapp.common

import top.valravia.library.manager.ThreadManager

class Async{


    fun execute(runnable:Runnable){
        ThreadManager.getInstance().execute(object : Runnable{
            override fun run() {
                runnable.run()
            }

        })
    }
}
