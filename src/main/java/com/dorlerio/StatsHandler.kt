/*
 * Keeps two counters, block_count and leave_count, in the private stats_data preferences file.
 * Each iterate call reads the current value, defaulting to 0, and writes it back plus one.
 */
package com.dorlerio

import android.content.Context

class StatsHandler {
    companion object {
        fun iterateBlockCount(context: Context) {
            val currentBlockCount = getBlockCount(context)

            val sharedPreferences = context.getSharedPreferences("stats_data", Context.MODE_PRIVATE)
            with(sharedPreferences.edit()) {
                putInt("block_count", currentBlockCount + 1)
                // apply makes the new value visible to the next read at once.
                apply()
            }
        }

        fun getBlockCount(context: Context): Int {
            val sharedPreferences = context.getSharedPreferences("stats_data", Context.MODE_PRIVATE)
            return sharedPreferences.getInt("block_count", 0)
        }

        fun iterateLeaveCount(context: Context) {
            val currentLeaveCount = getLeaveCount(context)

            val sharedPreferences = context.getSharedPreferences("stats_data", Context.MODE_PRIVATE)
            with(sharedPreferences.edit()) {
                putInt("leave_count", currentLeaveCount + 1)
                apply()
            }
        }

        /**
         * Private, so callers outside this class see the leave count only through
         * getStatsForDisplay.
         */
        private fun getLeaveCount(context: Context): Int {
            val sharedPreferences = context.getSharedPreferences("stats_data", Context.MODE_PRIVATE)
            return sharedPreferences.getInt("leave_count", 0)
        }

        /**
         * Returns only the leave count; the block count is read separately through getBlockCount.
         */
        fun getStatsForDisplay(context: Context): Int {
            val leaveCount = getLeaveCount(context)
            return leaveCount
        }
    }
}
