/*
 * Base activity that registers each instance with the default EventBus for its lifetime and offers
 * helpers for fragment transactions and window setup. Subclasses must implement showLoading. Each
 * fragment helper builds one transaction on supportFragmentManager, optionally sets push
 * animations, and commits it at once. hideFragment, removeFragment and showFragment(fragment)
 * first check the fragment's state, so a call that would change nothing commits nothing.
 * setActivityState sets the screen-on, orientation and fullscreen flags; when not fullscreen, it
 * hands off to translucentStatusBar to color the status bar.
 */
package com.zennotec.basiclibrary.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zennotec.basiclibrary.R
import org.greenrobot.eventbus.EventBus

abstract class BasicActivity: AppCompatActivity() {

    /**
     * Subclasses decide how loading is shown; color defaults to R.color.black, a color resource
     * id.
     */
    abstract fun showLoading(show:Boolean=true, color:Int = R.color.black)

    /**
     * Adds the fragment on top of whatever the container already holds; when animated, it uses the
     * push-left set, the opposite direction from the hide, remove and replace helpers.
     */
    fun addFragment(containerViewId:Int, fragment: Fragment,animated:Boolean=false){
        val beginTransaction = supportFragmentManager.beginTransaction()
        if(animated){
            beginTransaction.setCustomAnimations(R.anim.push_left_in,R.anim.push_left_out,R.anim.push_right_in,R.anim.push_right_out)
        }
        beginTransaction.add(containerViewId,fragment)
        beginTransaction.commit()
    }

    fun hideFragment(fragment: Fragment,animated: Boolean=false){
        // Skips the transaction when the fragment is already hidden.
        if(!fragment.isHidden){
            val beginTransaction = supportFragmentManager.beginTransaction()
            if(animated){
                beginTransaction.setCustomAnimations(R.anim.push_right_in,R.anim.push_right_out,R.anim.push_left_in,R.anim.push_left_out)
            }
            beginTransaction.hide(fragment)
            beginTransaction.commit()
        }
    }

    fun removeFragment(fragment: Fragment,animated: Boolean=false){
        // Only a fragment currently added to the manager is removed, so a second call after
        // removal does nothing.
        if(fragment.isAdded){
            val beginTransaction = supportFragmentManager.beginTransaction()
            if(animated){
                beginTransaction.setCustomAnimations(
                    R.anim.push_right_in,
                    R.anim.push_right_out,
                    R.anim.push_left_in,
                    R.anim.push_left_out
                )
            }

            beginTransaction.remove(fragment)
            beginTransaction.commit()
        }
    }

    /**
     * Replaces every fragment in the container with this one; without animation the change is
     * instant.
     */
    fun replaceFragment(containerViewId:Int,fragment: Fragment,animated: Boolean=false){
        val beginTransaction = supportFragmentManager.beginTransaction()
        if(animated){
            beginTransaction.setCustomAnimations(
                R.anim.push_right_in,
                R.anim.push_right_out,
                R.anim.push_left_in,
                R.anim.push_left_out
            )
        }
        beginTransaction.replace(containerViewId,fragment)
        beginTransaction.commit()
    }

    /**
     * Always animated with the push-left set, unlike replaceFragment, which uses the push-right
     * set when animated.
     */
    fun showFragment(containerViewId:Int,fragment: Fragment){
        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.setCustomAnimations(R.anim.push_left_in,R.anim.push_left_out,R.anim.push_right_in,R.anim.push_right_out)
        beginTransaction.replace(containerViewId,fragment)
        beginTransaction.commit()
    }

    /**
     * Undoes hideFragment without animation; a fragment that is not hidden is left untouched.
     */
    fun showFragment(fragment: Fragment){
        if(fragment.isHidden){
            val beginTransaction = supportFragmentManager.beginTransaction()
            beginTransaction.show(fragment)
            beginTransaction.commit()
        }
    }

    //设置沉浸式状态栏,
    //isDark 状态栏背景是否是深色，true--状态栏字体图标是白色的，
    //false--状态栏字体图标是黑色的
    fun translucentStatusBar(windowBgColor:Int,isDark:Boolean=false){
        // Below Android M nothing changes, since light status bar icons need API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if(isDark){
                // Assigning replaces all earlier system UI flags, so a dark bar gets the default
                // light icons.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }else{
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            // This flag must be set for the statusBarColor assignment below to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            // windowBgColor must be a color resource id, resolved here through getColor.
            window.statusBarColor = getColor(windowBgColor)
        }
    }

    /**
     * orientationSetting goes straight into requestedOrientation, so it takes ActivityInfo
     * screen-orientation constants.
     */
    fun setActivityState(orientationSetting:Int,fullScreen:Boolean=false,@ColorRes windowBgColor:Int= R.color.white){
        //保持屏幕点亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //设置屏幕方向
        requestedOrientation = orientationSetting
        //全屏
        if(fullScreen){
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }else{
            //非全屏状态下的适配
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // isDark is left false, so the status bar gets dark icons over windowBgColor.
            translucentStatusBar(windowBgColor)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The guard prevents registering twice, which EventBus rejects with an exception; register
        // also needs the subclass to declare at least one @Subscribe method.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters without checking, pairing the registration made in onCreate.
        EventBus.getDefault().unregister(this)
    }


}
