package com.briravan.sub.v2.widget

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import com.briravan.sub.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetLayoutTest {
    @Test
    fun widgetLayoutsInflateWithTheViewsWidgetsSets() {
        val inf = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val tv = TextView::class.java; val iv = ImageView::class.java; val any = View::class.java
        val head = mapOf(R.id.w_root to any, R.id.w_status to tv, R.id.w_dot to iv, R.id.w_action to any, R.id.w_action_on to tv, R.id.w_action_off to tv)
        val bar = head + mapOf(R.id.w_flag to tv, R.id.w_title to tv, R.id.w_timer to Chronometer::class.java)
        val chips = listOf(R.id.w_r1, R.id.w_r2, R.id.w_r3, R.id.w_r4, R.id.w_head, R.id.w_rows, R.id.w_row2, R.id.w_empty).associateWith { any } +
            listOf(R.id.w_f1, R.id.w_f2, R.id.w_f3, R.id.w_f4, R.id.w_t1, R.id.w_t2, R.id.w_t3, R.id.w_t4).associateWith { tv }
        val layouts = mapOf(
            R.layout.widget_recent to head + chips,
            R.layout.widget_config to bar, R.layout.widget_config_compact to bar, R.layout.widget_wide to bar,
            R.layout.widget_small to mapOf(R.id.w_root to any, R.id.w_dot to iv, R.id.w_logo to any),
            R.layout.widget_info to mapOf(R.id.w_root to any, R.id.w_days to tv, R.id.w_days_warn to tv, R.id.w_days_label to tv, R.id.w_status to tv, R.id.w_dot to iv),
        )
        for ((layout, ids) in layouts) {
            val root = inf.inflate(layout, null)
            for ((id, type) in ids) assertTrue("$layout/$id", type.isInstance(root.findViewById<View>(id)))
        }
    }
}
