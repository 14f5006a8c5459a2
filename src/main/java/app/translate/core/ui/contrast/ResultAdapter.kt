/*
 * Shows OCR source blocks beside their translated texts as paired RecyclerView rows, matched by
 * list index. Both lists are read once from the result when the adapter is built. The row count is
 * the size of the shorter list. Each bind attaches a new copy listener that holds that row's
 * holder.
 */
package app.translate.core.ui.contrast

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.translate.ocr.R
import com.cylerex.translate.ocr.datasource.CompleteResult

class ResultAdapter(completeResult: CompleteResult) : RecyclerView.Adapter<ResultAdapter.ResultViewHolder>() {

    /**
     * This is null when the result has no OCR output, and then the adapter shows no rows.
     */
    private val blocks = completeResult.ocrResult?.blocks
    private val texts = completeResult.transResponse?.result?.texts

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        return ResultViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.cv_contrast_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val sourceText = blocks?.get(position)?.text
        val targetText = texts?.get(position)
        // Both texts must be non-empty to be written; otherwise the row is cleared, so a recycled
        // holder never shows an earlier row's texts.
        if (!sourceText.isNullOrEmpty() && !targetText.isNullOrEmpty()) {
            holder.sourceText.text = sourceText
            holder.targetText.text = targetText
        } else {
            holder.sourceText.text = ""
            holder.targetText.text = ""
        }
        // Each bind gives the recycled container a new listener, replacing the one set for an
        // earlier row.
        holder.container.setOnClickListener(CopyClickListener(holder))
    }

    /**
     * For example, 5 blocks and 3 texts give 3 rows, and a null list gives 0, so the get calls in
     * onBindViewHolder stay within range.
     */
    override fun getItemCount() = (blocks?.size ?: 0).coerceAtMost(texts?.size ?: 0)

    class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sourceText = itemView.findViewById<TextView>(R.id.cciSourceText)
        val targetText = itemView.findViewById<TextView>(R.id.cciTargetText)
        val container = itemView.findViewById<View>(R.id.cciResultContainer)
    }
}
