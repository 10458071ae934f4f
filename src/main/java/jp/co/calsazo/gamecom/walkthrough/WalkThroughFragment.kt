/*
 * Shows one walkthrough page whose image, title and body are chosen by a WalkThroughType ordinal
 * received through the fragment arguments. The layout is inflated in onCreateView, then
 * onViewCreated decodes the ordinal into walkThroughType and only afterwards calls
 * initWalkThroughPage, which reads that field to pick resources.
 */
package jp.co.calsazo.gamecom.walkthrough

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.co.calsazo.gamecom.R

class WalkThroughFragment : Fragment() {

    /**
     * Stays null until onViewCreated finds a matching argument; while null, initWalkThroughPage
     * leaves the inflated layout unchanged.
     */
    private var walkThroughType: WalkThroughType? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_walkthrough, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments or no WalkThroughTypeKey entry, the page is never filled and keeps the
        // layout's default content.
        arguments?.let {
            it.containsKey(WalkThroughTypeKey).let { contains ->
                if (contains) {
                    it
                } else {
                    null
                }
            }?.let {
                // Turns the stored int back into the enum by matching ordinals, e.g. 3 gives
                // Fourth; a value with no matching ordinal makes first() throw.
                WalkThroughType.values()
                    .mapNotNull { walkthroughType ->
                        if (it.getInt(WalkThroughTypeKey) == walkthroughType.ordinal) {
                            walkthroughType
                        } else {
                            null
                        }
                    }
                    .let { types ->
                        walkThroughType = types.first()
                    }
                // Runs after walkThroughType is set, since the page setup reads that field.
                initWalkThroughPage(view)
            }
        }
    }

    private fun initWalkThroughPage(argView: View) {
        val mainImage = argView.findViewById<ImageView>(R.id.mainImage)
        val title = argView.findViewById<TextView>(R.id.title)
        val body = argView.findViewById<TextView>(R.id.body)
        walkThroughType?.let {
            // Each enum value maps to its own numbered drawable and string pair, so adding a
            // WalkThroughType needs a new branch here for its content.
            when (it) {
                WalkThroughType.First -> {
                    mainImage.setImageResource(R.drawable.walkthrough1)
                    title.text = getText(R.string.walkthroughTitle1)
                    body.text = getText(R.string.walkthroughBody1)
                }
                WalkThroughType.Second -> {
                    mainImage.setImageResource(R.drawable.walkthrough2)
                    title.text = getText(R.string.walkthroughTitle2)
                    body.text = getText(R.string.walkthroughBody2)
                }
                WalkThroughType.Third -> {
                    mainImage.setImageResource(R.drawable.walkthrough3)
                    title.text = getText(R.string.walkthroughTitle3)
                    body.text = getText(R.string.walkthroughBody3)
                }
                WalkThroughType.Fourth -> {
                    mainImage.setImageResource(R.drawable.walkthrough4)
                    title.text = getText(R.string.walkthroughTitle4)
                    body.text = getText(R.string.walkthroughBody4)
                }
            }
        }
    }
}
