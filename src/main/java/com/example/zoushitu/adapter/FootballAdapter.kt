/*
 * Turns a list of football matches into rows of a RecyclerView, and ListAdapter uses DiffCallback
 * to decide which rows rebind after a new list is submitted. onBindViewHolder fills each row with
 * a zebra background taken from the position, a league tag colored through the adapter's cache,
 * the teams, the time, the sale status and two odds groups (HAD and HHAD). Each odds group is
 * found by poolCode in the match's odds, pool and change data, and bindOddsValue renders every
 * odds cell. The league-color cache and counter live as long as the adapter, so colors follow the
 * order in which leagues are first bound, not list order.
 */
package com.example.zoushitu.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.FootballMatch
import com.example.zoushitu.data.Odds
import com.example.zoushitu.data.OddsChange
import com.example.zoushitu.data.Pool

/**
 * 竞彩足球赛事列表 Adapter
 *
 * 使用 ListAdapter + DiffUtil 实现增量刷新。
 */
class FootballAdapter : ListAdapter<FootballMatch, FootballAdapter.ViewHolder>(DiffCallback()) {

    /** 联赛名称 → 颜色 的映射（保证同一联赛始终同一种颜色） */
    private val leagueColorCache = mutableMapOf<String, Int>()
    /**
     * Number of leagues given a color so far; it only grows, and its remainder modulo the palette
     * size picks the next slot.
     */
    private var colorIndex = 0

    companion object {
        /** 联赛标签的颜色池（12 种跳色） */
        private val LEAGUE_COLOR_PALETTE = arrayOf(
            "#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA",
            "#00ACC1", "#D81B60", "#5E35B1", "#039BE5", "#F4511E",
            "#3949AB", "#00897B"
        )
        /**
         * Row colors are parsed once here instead of on every bind.
         */
        private val ROW_COLOR_EVEN = Color.parseColor("#0F1D32")
        private val ROW_COLOR_ODD = Color.parseColor("#162844")
    }

    /**
     * getOrPut assigns a palette slot only the first time a league name is seen. The 13th distinct
     * league gets index 12 % 12 = 0 and shares the first color.
     */
    private fun getLeagueColor(leagueName: String): Int {
        return leagueColorCache.getOrPut(leagueName) {
            Color.parseColor(LEAGUE_COLOR_PALETTE[colorIndex++ % LEAGUE_COLOR_PALETTE.size])
        }
    }

    /**
     * Looks up every child view once per inflated row, so rebinding does no findViewById work.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowLayout: LinearLayout = view.findViewById(R.id.rowLayout)
        val tvMatchNum: TextView = view.findViewById(R.id.tvMatchNum)
        val tvLeague: TextView = view.findViewById(R.id.tvLeague)
        val tvTeams: TextView = view.findViewById(R.id.tvTeams)
        val tvMatchTime: TextView = view.findViewById(R.id.tvMatchTime)
        val tvSellStatus: TextView = view.findViewById(R.id.tvSellStatus)
        val tvHadH: TextView = view.findViewById(R.id.tvHadH)
        val tvHadD: TextView = view.findViewById(R.id.tvHadD)
        val tvHadA: TextView = view.findViewById(R.id.tvHadA)
        val ivHadH: ImageView = view.findViewById(R.id.ivHadH)
        val ivHadD: ImageView = view.findViewById(R.id.ivHadD)
        val ivHadA: ImageView = view.findViewById(R.id.ivHadA)
        val tvSingleHAD: TextView = view.findViewById(R.id.tvSingleHAD)
        val tvGoalLine: TextView = view.findViewById(R.id.tvGoalLine)
        val tvHhadH: TextView = view.findViewById(R.id.tvHhadH)
        val tvHhadD: TextView = view.findViewById(R.id.tvHhadD)
        val tvHhadA: TextView = view.findViewById(R.id.tvHhadA)
        val ivHhadH: ImageView = view.findViewById(R.id.ivHhadH)
        val ivHhadD: ImageView = view.findViewById(R.id.ivHhadD)
        val ivHhadA: ImageView = view.findViewById(R.id.ivHhadA)
        val tvSingleHHAD: TextView = view.findViewById(R.id.tvSingleHHAD)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_football_match, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val match = getItem(position)

        // 斑马线行背景色
        holder.rowLayout.setBackgroundColor(
            if (position % 2 == 0) ROW_COLOR_EVEN else ROW_COLOR_ODD
        )

        // ── 场次编号 ──
        val numList = match.matchNumStr.take(2)
        // take(2) returns the whole string if matchNumStr is shorter than two characters.
        holder.tvMatchNum.text = "$numList\n${match.matchNum}"

        // ── 联赛名称标签 + 跳色背景 ──
        val leagueColor = getLeagueColor(match.leagueAbbName)
        holder.tvLeague.text = match.leagueAbbName
        // Reuses the tag's GradientDrawable and changes it in place. Any other background type is
        // replaced by a new GradientDrawable that is installed on the view.
        val drawable = holder.tvLeague.background as? GradientDrawable
            ?: GradientDrawable().also { holder.tvLeague.background = it }
        drawable.setColor(leagueColor)
        drawable.cornerRadius = 8f

        // ── 对阵信息 ──
        holder.tvTeams.text = "${match.homeTeamAbbName} VS ${match.awayTeamAbbName}"

        // ── 比赛时间 ──
        val datePart = match.matchDate.substring(5)
        // substring(5) drops the first five characters of matchDate and throws on a string shorter
        // than five.
        holder.tvMatchTime.text = "$datePart\n${match.matchTime}"

        // ── 销售状态 ──
        if (match.sellStatus == "1") {
            // Only the exact string "1" shows the row as on sale; any other value shows it as
            // stopped.
            holder.tvSellStatus.text = "售"
            holder.tvSellStatus.setTextColor(Color.parseColor("#66BB6A"))
        } else {
            holder.tvSellStatus.text = "停"
            holder.tvSellStatus.setTextColor(Color.parseColor("#78909C"))
        }

        // ── 获取各类型赔率和奖池信息 ──
        val oddsChanges = match.oddsChangeMap
        // find keeps the first entry with that poolCode. A missing pool gives null, which
        // bindOddsValue shows as "--".
        val hadOdds = match.oddsList.find { it.poolCode == "HAD" }
        val hhadOdds = match.oddsList.find { it.poolCode == "HHAD" }
        val hadPool = match.poolList.find { it.poolCode == "HAD" }
        val hhadPool = match.poolList.find { it.poolCode == "HHAD" }
        // A null map or a missing key gives a null change, which shows no direction mark.
        val hadChange = oddsChanges?.get("HAD")
        val hhadChange = oddsChanges?.get("HHAD")

        // ── HAD 赔率 ──
        bindOddsValue(holder.tvHadH, holder.ivHadH, hadOdds?.h, hadChange?.h)
        bindOddsValue(holder.tvHadD, holder.ivHadD, hadOdds?.d, hadChange?.d)
        bindOddsValue(holder.tvHadA, holder.ivHadA, hadOdds?.a, hadChange?.a)
        // The single tag shows only when cbtSingle equals 1; a missing pool hides it.
        holder.tvSingleHAD.visibility = if (hadPool?.cbtSingle == 1) View.VISIBLE else View.GONE

        // ── HHAD 赔率 ──
        val goalLine = hhadOdds?.goalLine ?: ""
        // A goal line such as "-1" becomes "(-1) " before the odds; an empty or missing one leaves
        // the label blank.
        holder.tvGoalLine.text = if (goalLine.isNotEmpty()) "($goalLine) " else ""

        bindOddsValue(holder.tvHhadH, holder.ivHhadH, hhadOdds?.h, hhadChange?.h)
        bindOddsValue(holder.tvHhadD, holder.ivHhadD, hhadOdds?.d, hhadChange?.d)
        bindOddsValue(holder.tvHhadA, holder.ivHhadA, hhadOdds?.a, hhadChange?.a)
        holder.tvSingleHHAD.visibility = if (hhadPool?.cbtSingle == 1) View.VISIBLE else View.GONE
    }

    /**
     * 绑定单个赔率值到 TextView + 方向箭头 ImageView。
     */
    private fun bindOddsValue(
        tvValue: TextView,
        ivArrow: ImageView,
        oddsValue: String?,
        change: Int?
    ) {
        // A null or empty value shows "--" in the default color whatever the change is.
        if (oddsValue.isNullOrEmpty()) {
            tvValue.text = "--"
            tvValue.setTextColor(Color.parseColor("#ECEFF1"))
        } else {
            // A change of 1 adds " ↑" and green text, -1 adds " ↓" and red text, and any other
            // value, including null, shows the plain value in the default color.
            val arrow = when (change) {
                1 -> " ↑"
                -1 -> " ↓"
                else -> ""
            }
            tvValue.text = "$oddsValue$arrow"
            tvValue.setTextColor(
                when (change) {
                    1 -> Color.parseColor("#69F0AE")
                    -1 -> Color.parseColor("#FF5252")
                    else -> Color.parseColor("#ECEFF1")
                }
            )
        }
        // 箭头图标默认隐藏（赔率变化改由颜色 "↑"/"↓" 字符文本指示）
        ivArrow.visibility = View.GONE
    }

    /**
     * DiffUtil 回调 — 仅当关键字段变化时才触发该 item 的 rebind。
     * 对比 matchNumStr（唯一标识）、sellStatus、赔率值、奖池、变化标记。
     */
    class DiffCallback : DiffUtil.ItemCallback<FootballMatch>() {
        /**
         * Row identity rests on matchNumStr alone, so two matches with the same matchNumStr count
         * as one item.
         */
        override fun areItemsTheSame(oldItem: FootballMatch, newItem: FootballMatch): Boolean {
            return oldItem.matchNumStr == newItem.matchNumStr
        }

        override fun areContentsTheSame(oldItem: FootballMatch, newItem: FootballMatch): Boolean {
            // Changes only in league, teams, date or time do not count as changed content, so such
            // rows keep their old text until they are rebound for another reason.
            return oldItem.matchNumStr == newItem.matchNumStr
                && oldItem.sellStatus == newItem.sellStatus
                && oldItem.oddsList == newItem.oddsList
                && oldItem.poolList == newItem.poolList
                && oldItem.oddsChangeMap == newItem.oddsChangeMap
        }
    }
}
