package nl.daldevio.android.hw.ui.view.switchablecircularseekbar

import android.text.SpannableString

/** Maps a [SwitchableCircularSeekbar]'s progress (0..nMax) to the value it stands for and the text it shows. */
interface SeekBarValueFormatter {
    fun convertValueToProgress(value: Number, nMax: Int): Int
    fun convertProgressToValue(progress: Int, nMax: Int): Number
    fun convertProgressToDisplayString(seekBar: SwitchableCircularSeekbar, progress: Int, nMax: Int): SpannableString
    fun convertDisplayStringToProgress(seekBar: SwitchableCircularSeekbar, displayString: SpannableString, nMax: Int): Int
}
