/*
 * Orders policies by ascending rank. For example, rank 1 sorts before rank 2.
 */
package app.activity

import adapters.AdapterPolicy

internal class PolicyRankComparator : Comparator<AdapterPolicy> {
    override fun compare(first: AdapterPolicy, second: AdapterPolicy): Int = first.rank.compareTo(second.rank)
}
