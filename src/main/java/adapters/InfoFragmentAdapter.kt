/*
 * Pages a ViewPager through how-to-use pages. The adapter creates one InfoPageFragment per
 * InfoModel, and newInstance packs the model's image, title and message into the fragment's
 * arguments bundle, which onViewCreated reads back into its views. Because the data travels as
 * arguments, a fragment that FragmentStatePagerAdapter recreates from saved state still has it.
 */
package adapters

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.sm.enablespeaker.R
import com.sm.enablespeaker.datalayers.models.InfoModel

/**
 * One InfoPageFragment a model.
 */
open class InfoFragmentAdapter(fm: FragmentManager, private val infoModels: MutableList<InfoModel>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The count is read from the held list each time the pager asks, so it follows any change to
     * that same list object.
     */
    override fun getCount() = infoModels.size

    /**
     * Each call builds a new fragment for the position. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page in view reaches the resumed state.
     */
    override fun getItem(position: Int): Fragment = InfoPageFragment.newInstance(infoModels[position])
}

/**
 * Shows one InfoModel: its image, title and message.
 */
class InfoPageFragment : Fragment(R.layout.fragment_info) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws when the fragment was made without newInstance, since only
        // newInstance sets the bundle.
        val args = requireArguments()
        // The keys here match the ones newInstance writes. The image value is a drawable resource
        // id.
        view.findViewById<AppCompatImageView>(R.id.ivInfoImage).setImageResource(args.getInt(IMAGE))
        view.findViewById<AppCompatTextView>(R.id.tvInfoTitle).text = args.getString(TITLE)
        view.findViewById<AppCompatTextView>(R.id.tvInfoMessage).text = args.getString(MESSAGE)
    }

    companion object {
        private const val IMAGE = "image"
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(model: InfoModel) = InfoPageFragment().apply {
            arguments = Bundle().apply {
                putInt(IMAGE, model.image)
                putString(TITLE, model.title)
                putString(MESSAGE, model.message)
            }
        }
    }
}
