/*
 * Compares strings in natural order, so that "file2" sorts before "file10". Each string is split
 * into runs that are all digits or all non-digits, and runs at the same position are compared in
 * pairs. Two digit runs compare by numeric value; any other pair goes to the supplied Collator,
 * and the first difference decides. If every compared pair ties, the longer string sorts later.
 */
package com.evvera.common.utils;

import java.text.Collator;
import java.util.Comparator;

public class NaturalOrderComparator implements Comparator {
	protected Collator collator;

	public NaturalOrderComparator(Collator collator) {
		this.collator = collator;
	}

	protected boolean isDigitAt(String str, int index) {
		return Character.isDigit(str.charAt(index));
	}

	/**
	 * Character.isDigit accepts decimal digits of any script and getNumericValue gives their
	 * value, so such digits also compare numerically.
	 */
	protected int numericValueAt(String str, int index) {
		return Character.getNumericValue(str.charAt(index));
	}

	/**
	 * Returns the longest run from position whose characters are all digits or all non-digits,
	 * e.g. "ab12c" at 2 gives "12"; position must lie inside the string.
	 */
	protected String chunkAt(String string, int position) {
		int i = position;
		final int len = string.length();

		// *** get the type of chunk first
		final boolean type = isDigitAt(string, i);
		i++;

		while (i < len && type == isDigitAt(string, i))
			i++;
		return string.substring(position, i);
	}

	public int compareNatural(String strA, String strB) {
		final int lenA = strA.length();
		final int lenB = strB.length();

		int posA = 0, posB = 0, comp = 0;

		// Stops at the first nonzero result or when either string runs out; an empty string skips
		// the loop and sorts first.
		while (comp == 0 && posA < lenA && posB < lenB) {
			String aChunk = chunkAt(strA, posA);
			posA += aChunk.length();

			String bChunk = chunkAt(strB, posB);
			posB += bChunk.length();

			// Chunks are never empty, so index 0 is always valid.
			final boolean isNumA = isDigitAt(aChunk, 0);
			final boolean isNumB = isDigitAt(bChunk, 0);
			if (isNumA && isNumB) {
				//  Numeric comparison: ignore leading zeros
				int len1, len2, numLeadingZeros1, numLeadingZeros2;
				
				len1 = aChunk.length();
				for (numLeadingZeros1 = 0; numLeadingZeros1 < len1; numLeadingZeros1++)
					if (numericValueAt(aChunk, numLeadingZeros1) != 0)
						break;

				len2 = bChunk.length();
				for (numLeadingZeros2 = 0; numLeadingZeros2 < len2; numLeadingZeros2++)
					if (numericValueAt(bChunk, numLeadingZeros2) != 0)
						break;

				// more significant digits means a larger number; on equal values
				// the chunk with more leading zeros sorts after the other one
				comp = (len1 - numLeadingZeros1) - (len2 - numLeadingZeros2);

				int a = numLeadingZeros1;
				int b = numLeadingZeros2;

				while (comp == 0 && a < len1 && b < len2)
					comp = numericValueAt(aChunk, a++) - numericValueAt(bChunk, b++);

				// After equal digits, a and b sit at the chunk ends, so a - b is the leading-zero
				// difference: "007" vs "7" gives 3 - 1 = 2, placing "007" after "7".
				if (comp == 0)
					comp = a - b;
			} else {
					// Reached for two text runs and also for a digit run against a text run; a
					// Collator that treats the runs as equal lets the scan continue.
					comp = collator.compare(aChunk, bChunk);
			}
		}

		// E.g. "ab" vs "ab1": the runs "ab" tie, then 2 - 3 puts "ab" first.
		if (comp == 0)
			comp = lenA - lenB;

		return Integer.signum(comp);
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Arguments must be non-null Strings, since they are cast and measured without checks.
		return compareNatural((String) o1, (String) o2);
	}
}
