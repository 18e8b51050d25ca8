@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class, androidx.compose.ui.InternalComposeUiApi::class)
package com.dorlerio.home

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.core.app.ActivityScenario
import com.dorlerio.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class DebugIdleTmp {
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class) @Test fun debug() {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        grantAll()
        val s = ActivityScenario.launch(MainActivity::class.java)
        fun find(v: View): List<View> = if (v is ViewRootForTest) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it)) } else emptyList()
        repeat(3) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
            s.onActivity { a -> find(a.window.decorView).forEach { r ->
                val f = r.javaClass.getDeclaredField("measureAndLayoutDelegate").apply { isAccessible = true }.get(r)
                val set = f.javaClass.getDeclaredField("relayoutNodes").apply { isAccessible = true }.get(f)
                println("ROOT pending=" + (r as ViewRootForTest).hasPendingMeasureOrLayout + " set=" + set)
                set.javaClass.declaredFields.forEach { fld -> fld.isAccessible = true; val v = fld.get(set); println("  F ${fld.name}: " + v.toString().take(3000)) }
                println("AFTER pending=" + r.hasPendingMeasureOrLayout)
            } }
        }
    }
}
