/*
 * Shows the home screen. HomeViewModel loads the menu for the user id and session that sign-in
 * saved, and the activity binds its LiveData to a loading indicator, one message line, an ad line
 * and a list of menu names. Picking a menu row stacks a CheckInFragment in the container, and back
 * pops it.
 */
package com.dalranor.wecare

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.dalranor.wecare.ui.main.CheckInFragment
import com.dalranor.wecare.ui.main.HomeViewModel
import com.dalranor.wecare.utility.PreferenceManager

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        val lvMenu = findViewById<ListView>(R.id.lv_menu)
        homeViewModel.loadingVisibility.observe(this, { findViewById<View>(R.id.loading).visibility = if (it) View.VISIBLE else View.GONE })
        // Success and error texts share one TextView, so whichever was posted last is shown.
        for (message in listOf(homeViewModel.successMessage, homeViewModel.errorMessage)) {
            message.observe(this, { findViewById<TextView>(R.id.tv_message).text = it })
        }
        homeViewModel.adText.observe(this, { findViewById<TextView>(R.id.tv_ad).text = it })
        homeViewModel.menuList.observe(this, { menu ->
            lvMenu.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, menu.map { it.name })
        })
        // The clicked position is ignored; every row opens the same check-in screen.
        lvMenu.setOnItemClickListener { _, _, _, _ ->
            supportFragmentManager.beginTransaction().add(R.id.container, CheckInFragment.newInstance()).addToBackStack(null).commit()
        }
        // A missing id or session is sent as an empty string rather than skipping the call.
        homeViewModel.getHomeMenu(PreferenceManager.getString("user_id") ?: "", PreferenceManager.getString("session") ?: "")
    }
}
