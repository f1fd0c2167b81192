/*
 * Keeps the terminal transcript as a list of TerminalMessage rows and shows it in a RecyclerView.
 * Each change to the list is followed at once by the notify call for the same positions, so the
 * RecyclerView never sees a stale count. The in-place update and remove methods search from the
 * end, so they only touch the newest row of a given kind. A row counts as the tool hint only if
 * its type is RESULT and its text starts with "Tool in use". Colors and font size are read again
 * each time a row is bound.
 */
package com.gardaza.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.gardaza.app.databinding.ItemTerminalLineBinding
import com.gardaza.app.model.MessageColors
import com.gardaza.app.model.MessageType
import com.gardaza.app.model.TerminalMessage

class TerminalAdapter : RecyclerView.Adapter<TerminalAdapter.LineViewHolder>() {

    /**
     * Changed only through the methods below, each of which sends the matching notify call for the
     * positions it changes.
     */
    private val messages = mutableListOf<TerminalMessage>()
    /**
     * Setting this or terminalFontSize directly only affects rows bound later; updateStyle also
     * refreshes the rows already on screen.
     */
    var messageColors: MessageColors = MessageColors()
    var terminalFontSize: Float = 20f

    class LineViewHolder(val binding: ItemTerminalLineBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        val binding = ItemTerminalLineBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return LineViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        val message = messages[position]
        with(holder.binding.lineText) {
            // Color and size are set on every bind because recycled holders still carry the style
            // of the row they showed before.
            setTextColor(messageColors.colorFor(message.type))
            textSize = terminalFontSize
            text = when (message.type) {
                MessageType.USER_PROMPT -> "> ${message.text}"
                MessageType.TOOL_USE -> "[${message.text}]"
                MessageType.THINKING -> "✱ ${message.text}"
                // **bold** spans only where they are explicit; text without
                // markers is shown unchanged.
                MessageType.ASSISTANT_TEXT -> InlineBold.render(message.text)
                else -> message.text
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    /** Deep-enough copies of the lines: each message carries its
     * own mutable text, so the raw list must not escape the adapter. */
    fun lines(): List<TerminalMessage> =
        ArrayList<TerminalMessage>(messages.size).apply {
            for (m in messages) add(m.copy())
        }

    fun addMessage(msg: TerminalMessage) {
        messages.add(msg)
        // After the add, the new row's index is size - 1; for example, 3 rows before the add puts
        // the new one at position 3.
        notifyItemInserted(messages.size - 1)
    }

    fun updateLastMessage(text: String) {
        // Scan back to the most recent assistant line.
        for (i in messages.indices.reversed()) {
            if (messages[i].type == MessageType.ASSISTANT_TEXT) {
                // This changes the newest assistant line even when other rows come after it, and
                // does nothing if there is no assistant line.
                messages[i].text = text
                notifyItemChanged(i)
                return
            }
        }
    }

    fun removeLastMessage() {
        if (messages.isEmpty()) return
        val idx = messages.size - 1
        messages.removeAt(idx)
        notifyItemRemoved(idx)
    }

    fun removeMessage(msg: TerminalMessage) {
        // indexOf compares with equals, so the first equal entry is the one removed; a message
        // that is not found is ignored.
        val idx = messages.indexOf(msg)
        if (idx >= 0) {
            messages.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    fun updateThinkingMessage(text: String) {
        // Update the most recent thinking line, if any
        for (i in messages.indices.reversed()) {
            if (messages[i].type == MessageType.THINKING) {
                // Only update in place if it's still the last message
                // Otherwise remove and re-add at the end
                if (i == messages.size - 1) {
                    messages[i].text = text
                    notifyItemChanged(i)
                } else {
                    // Moving the row to the end takes two notifications; for example, a thinking
                    // row at 2 of 5 is reported removed at 2, then inserted at 4.
                    val updated = messages.removeAt(i)
                    notifyItemRemoved(i)
                    updated.text = text
                    messages.add(updated)
                    notifyItemInserted(messages.size - 1)
                }
                return
            }
        }
    }

    /**
     * If updateToolHint sets text without the "Tool in use" prefix, this check and the other hint
     * methods stop finding that row.
     */
    fun hasToolHint(): Boolean =
        messages.any { it.type == MessageType.RESULT && it.text.startsWith("Tool in use") }

    fun updateToolHint(text: String) {
        for (i in messages.indices.reversed()) {
            if (messages[i].type == MessageType.RESULT && messages[i].text.startsWith("Tool in use")) {
                messages[i].text = text
                notifyItemChanged(i)
                return
            }
        }
    }

    fun removeToolHint() {
        for (i in messages.indices.reversed()) {
            if (messages[i].type == MessageType.RESULT && messages[i].text.startsWith("Tool in use")) {
                messages.removeAt(i)
                notifyItemRemoved(i)
                return
            }
        }
    }

    fun finishStreaming() {
    }

    fun removeThinkingMessage() {
        for (i in messages.indices.reversed()) {
            if (messages[i].type == MessageType.THINKING) {
                messages.removeAt(i)
                notifyItemRemoved(i)
                return
            }
        }
    }

    fun loadHistory(history: List<TerminalMessage>) {
        val oldSize = messages.size
        messages.clear()
        // Removing the old range before inserting the new one keeps the counts consistent; for
        // example, 4 old and 6 new rows give removed(0, 4) then inserted(0, 6).
        if (oldSize > 0) notifyItemRangeRemoved(0, oldSize)
        messages.addAll(history)
        if (messages.isNotEmpty()) {
            notifyItemRangeInserted(0, messages.size)
        }
    }

    fun clear() {
        val size = messages.size
        messages.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun updateStyle(colors: MessageColors, fontSize: Float) {
        messageColors = colors
        terminalFontSize = fontSize
        // Each visible row's color and size may change, so every row is bound again.
        notifyDataSetChanged()
    }
}
