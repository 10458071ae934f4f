/*
 * Checks WalkthroughActivity's four pages. Each page shows its own title, body and image. Of the
 * four indicator dots, one is active, the one at the pager's position. Next moves on one page and,
 * on the last page, opens the web view and finishes. Skip also opens the web view and finishes.
 */
package jp.co.calsazo.gamecom

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.co.calsazo.gamecom.walkthrough.WalkthroughActivity
import jp.co.calsazo.gamecom.webview.WebViewBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalkthroughActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test starts a fresh activity on page 0.
     */
    private val activity = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
    private val pager = activity.findViewById<ViewPager>(R.id.walkthroughViewPager)

    private fun activeDot(): Int {
        val dots = activity.findViewById<LinearLayout>(R.id.indicatorArea)
        // A dot is active when its background was created from indicator_active.
        val active = (0 until dots.childCount).filter {
            shadowOf(dots.getChildAt(it).background).createdFromResId == R.drawable.indicator_active
        }
        assertEquals(4, dots.childCount)
        // single() fails unless exactly one dot is active.
        return active.single()
    }

    /**
     * FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>, so
     * the tag finds the fragment shown at a position.
     */
    private fun page(position: Int): View =
        activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.walkthroughViewPager}:$position")!!.requireView()

    @Test
    fun nextPagesThroughFourPagesThenOpensTheWebView() {
        val titles = listOf(R.string.walkthroughTitle1, R.string.walkthroughTitle2, R.string.walkthroughTitle3, R.string.walkthroughTitle4)
        val images = listOf(R.drawable.walkthrough1, R.drawable.walkthrough2, R.drawable.walkthrough3, R.drawable.walkthrough4)
        for (page in 0 until 4) {
            assertEquals(page, pager.currentItem)
            assertEquals(page, activeDot())
            val shown = page(page)
            assertEquals(activity.getString(titles[page]), shown.findViewById<TextView>(R.id.title).text.toString())
            assertTrue(shown.findViewById<TextView>(R.id.body).text.isNotEmpty())
            assertEquals(images[page], shadowOf(shown.findViewById<ImageView>(R.id.mainImage).drawable).createdFromResId)
            // Nothing may be started before the last Next.
            assertNull(shadowOf(activity).nextStartedActivity)
            activity.findViewById<TextView>(R.id.nextButton).performClick()
            // Runs what the click posted to the main looper before the next round checks the page.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The fourth Next, on the last page, opens the web view instead of moving on.
        assertEquals(WebViewBaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun swipeMovesTheActiveDotAndSkipOpensTheWebView() {
        // Setting the item directly, as a swipe would, must move the active dot as well.
        pager.currentItem = 2
        assertEquals(2, activeDot())
        activity.findViewById<TextView>(R.id.nextButton).performClick()
        // Next from page 2 goes to page 3 without finishing.
        assertEquals(3, activeDot())
        assertFalse(activity.isFinishing)
        activity.findViewById<TextView>(R.id.skipButton).performClick()
        assertEquals(WebViewBaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
