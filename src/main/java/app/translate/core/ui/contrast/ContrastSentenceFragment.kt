/*
 * Shows the CompleteResult held by the activity-scoped ContrastViewModel as a list, and opens
 * ContrastEditActivity with that result when the empty text is tapped. Each value the LiveData
 * delivers builds a fresh ResultAdapter and installs it on the recycler view. On click, the
 * current value is read again and passed in the intent extras as a binder.
 */
package app.translate.core.ui.contrast

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.cylerex.translate.ocr.result.ContrastEditActivity
import com.photo.translation.databinding.ListScreenBinding
import app.camera.translator.ocr.util.BitmapRotator

class ContrastSentenceFragment : Fragment(R.layout.contrast_sentence_fragment), View.OnClickListener {
    /**
     * Scoped to the host activity, so whatever sets completeResult on that activity's model feeds
     * this list.
     */
    private val viewModel by activityViewModels<ContrastViewModel>()
    private lateinit var binding: ListScreenBinding
    var adapter: ResultAdapter? = null

    /**
     * Writes to the fragment's binding, so it must only be registered after onViewCreated has
     * bound the view.
     */
    class CompleteResultObserver(private val fragment: ContrastSentenceFragment) : Observer<CompleteResult> {
        override fun onChanged(completeResult: CompleteResult) {
            fragment.adapter = ResultAdapter(completeResult)
            fragment.binding.recyclerView.adapter = fragment.adapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = ListScreenBinding.bind(view)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // observer never writes to a dead view.
        viewModel.completeResult.observe(viewLifecycleOwner, CompleteResultObserver(this))
        // set toolbar navigation onClick listener
        binding.toolbar.setNavigationOnClickListener { activity?.finish() }
        // set empty text onClick listener
        binding.emptyText.setOnClickListener(this)
    }

    // Open the edit screen with the current result
    override fun onClick(v: View) {
        if (v.id == R.id.empty_text) {
            val bundle = Bundle()
            // value is the last result set and stays null until one has been posted.
            val transfer = CompleteTransfer(viewModel.completeResult.value)
            bundle.putBinder("complete_result", transfer)
            val intent = Intent(requireContext(), ContrastEditActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
            BitmapRotator.logEventWithParams("PT_contrast_edit")
        }
    }


}
