/*
 * Shows the city activities release screen by inflating its layout; nothing else is attached in
 * this class.
 */
package net.calneto.wkapp.activity.main

import android.os.Bundle
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity

class CityActivitiesReleaseActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_city_activities_release)
    }

}
