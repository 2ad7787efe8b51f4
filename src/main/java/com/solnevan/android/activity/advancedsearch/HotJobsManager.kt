/*
 * Wires up the hot-job tiles on the advanced search screen. setup looks up the grid and the tile
 * views by id, so it must run after the activity's layout is in place. It then hides the summer
 * tile unless the landing JSON enables it, gives each tile a press-scale animation and this object
 * as its click listener, and sizes the grid to the screen. A click is routed by view id to a
 * company list, a web page, or a job list started with a serialized map of search parameters.
 */
package com.solnevan.android.activity.advancedsearch

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import androidx.gridlayout.widget.GridLayout

import com.solnevan.android.R
import com.solnevan.android.activity.CustomWebviewActivity
import com.solnevan.android.activity.findjobs.CompanyListActivity
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity
import com.solnevan.android.data.UserData
import com.solnevan.android.utils.PhoneUtil
import com.solnevan.android.utils.UnitConverter

import java.util.ArrayList
import java.util.HashMap

import kotlin.math.min

import org.json.JSONException

class HotJobsManager(private val activity: Activity) : View.OnClickListener {

    private lateinit var gridLayout: GridLayout
    /**
     * Every tile that gets listeners and a size; the summer tile stays in this list even after it
     * is removed from the grid.
     */
    private val hotJobsItemList = ArrayList<View>()
    private lateinit var summerJobView: View

    fun setup() {
        gridLayout = activity.findViewById<View>(R.id.hotJobs_gridLayout) as GridLayout
        hotJobsItemList.clear()
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_GHMAreaBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_ITBtn))
        // Kept in its own field so checkSummerJob can remove exactly this view from the grid.
        summerJobView = activity.findViewById(R.id.advancedSearch_summerJobBtn)
        hotJobsItemList.add(summerJobView)
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_hospitalBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_buildingBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_beautyBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_hospitalityBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_retailBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_cateringBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_NGOBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_educationBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_propertyManagementBtn))
        hotJobsItemList.add(activity.findViewById(R.id.advancedSearch_logisticsBtn))

        // Must come after gridLayout is assigned above, since checkSummerJob removes a child from
        // it.
        checkSummerJob()

        // On press the tile shrinks to 90% over 100 ms, and on release or cancel it grows back.
        // Returning false leaves the event unconsumed, so the normal click still fires.
        val hotJobsItemTouchListener = View.OnTouchListener { view, motionEvent ->
            when(motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    val anim = ValueAnimator.ofFloat(1.0f, 0.90f)
                    anim.duration = 100L
                    anim.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
                            valueAnimator -> view.scaleX = valueAnimator.animatedValue as Float
                        view.scaleY = valueAnimator.animatedValue as Float
                    })
                    anim.start()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val anim = ValueAnimator.ofFloat(0.90f, 1.0f)
                    anim.duration = 100L
                    anim.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
                            valueAnimator -> view.scaleX = valueAnimator.animatedValue as Float
                        view.scaleY = valueAnimator.animatedValue as Float
                    })
                    anim.start()
                }
            }
            false
        }
        for (view in hotJobsItemList) {
            view.isClickable = true
            view.setOnClickListener(this)
            view.setOnTouchListener(hotJobsItemTouchListener)
        }

        // Runs after the list is filled, because it sets the size of every tile in it.
        setSpacing()
    }

    private fun setSpacing() {
        // Calculate number of columns according to width
        val width = min(UnitConverter.px2dip(activity, PhoneUtil.getDeviceWidthInPixels(activity)), 500)
        val minSpacing = 6.0
        val minHotJobsItemSize = 100.0
        // largest column count where (column + 1) spacings and column items fit into the width:
        // |  minSpacing * (column + 1) + minHotJobsItemSize * column  <=  width
        var column = ((width - minSpacing) / (minSpacing + minHotJobsItemSize)).toInt()
        var spacing = minSpacing
        // Narrow screens are forced to 3 columns with the minimum spacing, so the tiles shrink
        // below 100. For example, width 300 gives (300-24)/3 = 92 dp.
        if (column < 3) {
            column = 3
        } else {
            // spread the remaining space over the spacings, capped at 22dp
            spacing = min((width - minHotJobsItemSize * column.toDouble()) / (column + 1), (minHotJobsItemSize - 78.0))
        }
        val hotJobsItemSize = (width.toDouble() - spacing * (column + 1).toDouble()) / column.toDouble()
        gridLayout.columnCount = column
        val layoutParams = gridLayout.layoutParams
        layoutParams.width = UnitConverter.dip2px(activity, width.toFloat())
        gridLayout.layoutParams = layoutParams
        // The grid gets half a spacing of left and right padding and keeps its existing top and
        // bottom padding.
        val dividerWidth = UnitConverter.dip2px(activity, spacing.toFloat() / 2)
        gridLayout.setPadding(dividerWidth, gridLayout.paddingTop, dividerWidth, gridLayout.paddingBottom)
        for (view in hotJobsItemList) {
            val lp = view.layoutParams as GridLayout.LayoutParams
            // Tiles are square: width and height both use hotJobsItemSize converted to pixels.
            lp.width = UnitConverter.dip2px(activity, hotJobsItemSize.toFloat())
            lp.height = UnitConverter.dip2px(activity, hotJobsItemSize.toFloat())
            view.layoutParams = lp
        }
    }

    private fun checkSummerJob() {
        // summer job
        // landing json > IsShowSummerJobIcon
        // Y : Show
        // otherwise : Hide
        var showSummerJob = false
        val landingJsonObj = UserData.getLandingJson()
        // A null landing JSON, a missing key, any value other than an exact "Y", or a
        // JSONException all leave showSummerJob false.
        if (landingJsonObj != null && landingJsonObj.has("IsShowSummerJobIcon")) {
            try {
                if ("Y" == landingJsonObj.getString("IsShowSummerJobIcon")) {
                    showSummerJob = true
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        if (!showSummerJob) {
            // remove summer job btn from hot jobs grid
            val view = summerJobView
            // Detaches the tile from the grid only; setSpacing still sets layout params on it
            // through hotJobsItemList.
            gridLayout.removeView(view)
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        hotJobsOnClick(v)
    }

    private fun hotJobsOnClick(view: View) {
        // The beauty tile opens the company list with no extras.
        if (view.id == R.id.advancedSearch_beautyBtn) {
            val intent = Intent(activity, CompanyListActivity::class.java)
            activity.startActivity(intent)
        } else {
            // Maps each tile id to a category id string. The summer tile and any unlisted id fall
            // through to the empty string.
            val jobCatId = when(view.id) {
                R.id.advancedSearch_GHMAreaBtn -> "56104"
                R.id.advancedSearch_ITBtn -> "26000"
                R.id.advancedSearch_hospitalBtn -> "30000"
                R.id.advancedSearch_buildingBtn -> "14000"
                R.id.advancedSearch_hospitalityBtn -> "53460"
                R.id.advancedSearch_retailBtn -> "43000"
                R.id.advancedSearch_cateringBtn -> "23000"
                R.id.advancedSearch_NGOBtn -> "53600"
                R.id.advancedSearch_educationBtn -> "19000"
                R.id.advancedSearch_propertyManagementBtn -> "32000"
                R.id.advancedSearch_logisticsBtn -> "28000"
                else -> ""
            }
            val searchParams = HashMap<String, String>()
            // The summer tile runs a keyword search instead of a category search.
            if (view.id == R.id.advancedSearch_summerJobBtn) {
                // hot summer job
                searchParams["keyword"] = "summer"
                searchParams["searchPath"] = "A"
                searchParams["searchType"] = "B"
            } else if (view.id == R.id.advancedSearch_GHMAreaBtn) {
                // Redirect to GBA landing page
                val intent = Intent(activity, CustomWebviewActivity::class.java)
                // The link is the base_url string resource plus a fixed page path, passed under
                // the "Link" extra.
                intent.putExtra("Link", activity.getString(R.string.base_url) + "/activity/GreaterBayAreaSupplement.aspx")
                activity.startActivity(intent)
                // Returns before the parameter bundle is built, so no job list is started for this
                // tile.
                return
            } else {
                // hot jobs
                searchParams["searchPath"] = "C"
                // Category tiles send path "C" together with the mapped id.
                searchParams["jobCatId"] = jobCatId
            }
            val loginBundle = Bundle()
            // The HashMap is Serializable, so the whole parameter map travels under the single
            // "PARAMS" key.
            loginBundle.putSerializable("PARAMS", searchParams)
            val intent = Intent(activity, JobSectionListFragmentActivity::class.java)
            intent.putExtras(loginBundle)
            activity.startActivity(intent)
        }

    }
}
