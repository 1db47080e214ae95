package com.aldavo.ui

import com.aldavo.data.DecodedSegment
import kotlin.comparisons.compareValues

internal class SegmentSequenceComparator : Comparator<DecodedSegment> {
    /**
     * Ascending by sequence alone. Equal sequences compare as equal.
     */
    override fun compare(a: DecodedSegment, b: DecodedSegment): Int = compareValues(a.sequence, b.sequence)
}
