package nl.daldevio.android.hw.ui.view.customseekbar

import android.text.SpannableString

/** Maps a [SwitchableCircularSeekbarCustom]'s progress (0..nMax) to the value it stands for and the text it shows. */
interface SeekBarValueFormatterCustom {
    /**
     * Same contract as SeekBarValueFormatter, but handed the custom seek bar. A progress outside
     * 0..nMax is clamped by the bar.
     */
    fun convertValueToProgress(value: Number, nMax: Int): Int
    fun convertProgressToValue(progress: Int, nMax: Int): Number
    fun convertProgressToDisplayString(seekBar: SwitchableCircularSeekbarCustom, progress: Int, nMax: Int): SpannableString
    fun convertDisplayStringToProgress(seekBar: SwitchableCircularSeekbarCustom, displayString: SpannableString, nMax: Int): Int
}
