/*
 * Hosts the walkthrough: a ViewPager filled by CustomAdapter, a row of dot indicators, and next
 * and skip buttons. onCreate must call setAdapter before initWalkthrough; the page listener reads
 * indicatorViewList, which initWalkthrough fills. currentPosition is shared by the listener, which
 * sets it on each page change, and the next button, which advances it. Leaving by either button
 * starts WebViewBaseActivity and finishes this screen.
 */
package jp.co.calsazo.gamecom.walkthrough

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager
import jp.co.calsazo.gamecom.R
import jp.co.calsazo.gamecom.webview.WebViewBaseActivity

/**
 * ウォークスルー画面
 */
class WalkthroughActivity : AppCompatActivity() {

    private lateinit var viewPagerAdapter: CustomAdapter
    private var indicatorViewList = ArrayList<View>()
    /**
     * Index of the shown page; the next button may push it one past the last page to signal the
     * end.
     */
    private var currentPosition = 0
    private var scale = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walkthrough)
        this.resources.displayMetrics.density.let {
            this.scale = it
        }
        setAdapter()
        initWalkthrough()
    }

    private fun setAdapter() {
        this.viewPagerAdapter =
            CustomAdapter(
                supportFragmentManager
            )
        findViewById<ViewPager>(R.id.walkthroughViewPager).adapter = this.viewPagerAdapter
        findViewById<ViewPager>(R.id.walkthroughViewPager).addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                this@WalkthroughActivity.currentPosition = position
                // Repaints every indicator so only the one at the selected index uses
                // indicator_active.
                for (i in 0 until this@WalkthroughActivity.indicatorViewList.size) {
                    if (i == this@WalkthroughActivity.currentPosition) {
                        this@WalkthroughActivity.indicatorViewList[i].background =
                            ResourcesCompat.getDrawable(
                                this@WalkthroughActivity.resources,
                                R.drawable.indicator_active,
                                null
                            )
                    } else {
                        this@WalkthroughActivity.indicatorViewList[i].background =
                            ResourcesCompat.getDrawable(
                                this@WalkthroughActivity.resources,
                                R.drawable.indicator_inactive,
                                null
                            )
                    }
                }
            }
        })
    }

    private fun initWalkthrough() {
        // One indicator per WalkThroughType value, in the same order as the pages; the first
        // starts active and the others get a 20 px start margin, all 16 px square since layout
        // params take pixels.
        for (i in 0 until WalkThroughType.values().size) {
            val indicator = View(this)
            if (i == 0) {
                indicator.background = this.getDrawable(R.drawable.indicator_active)
                indicator.layoutParams = ViewGroup.LayoutParams(
                    16,
                    16
                )
            } else {
                indicator.background = this.getDrawable(R.drawable.indicator_inactive)
                indicator.layoutParams = LinearLayout.LayoutParams(
                    16, 16
                ).apply {
                    marginStart = 20
                }
            }
            findViewById<LinearLayout>(R.id.indicatorArea).addView(indicator)
            this.indicatorViewList.add(indicator)
        }
        findViewById<TextView>(R.id.nextButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<ViewPager>(R.id.walkthroughViewPager).apply {
                    // Advances past the shown page; on the last page (index 3 of 4 pages) this
                    // gives 4, the pager stays on its last page, and 4 >= 4 opens the web view.
                    this@WalkthroughActivity.currentPosition += 1
                    currentItem = this@WalkthroughActivity.currentPosition
                    if (this@WalkthroughActivity.currentPosition >= indicatorViewList.size) {
                        sendWebView()
                    }
                }
            }
        })

        // Skip leaves at once from any page.
        findViewById<TextView>(R.id.skipButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                sendWebView()
            }
        })
    }

    /**
     * finish() removes the walkthrough from the back stack, so Back from the web view does not
     * return here.
     */
    private fun sendWebView() {
        startActivity(
            Intent(
                this@WalkthroughActivity,
                WebViewBaseActivity::class.java
            )
        )
        finish()
    }
}
