/*
 * Shows basketball matches as RecyclerView rows. ListAdapter compares each newly submitted list
 * through DiffCallback. onCreateViewHolder inflates a row and caches its views in ViewHolder, and
 * onBindViewHolder fills a cached row from one match. League badges take colors from a fixed
 * palette in the order leagues are first bound, and a per-adapter cache keeps each league on its
 * color. For each of the HDC, MNL and HILO pool codes, binding takes the first matching odds and
 * pool entries and passes the home and away values, with their change flags, to bindOddsValue.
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
import com.example.zoushitu.data.BasketballMatch

class BasketballAdapter : ListAdapter<BasketballMatch, BasketballAdapter.ViewHolder>(DiffCallback()) {

    /**
     * Maps a league name to its assigned color; with colorIndex it ties colors to the order
     * leagues are first bound, not to their position in the list.
     */
    private val leagueColorCache = mutableMapOf<String, Int>()
    private var colorIndex = 0

    companion object {
        private val LEAGUE_COLOR_PALETTE = arrayOf(
            "#E65100", "#1565C0", "#2E7D32", "#AD1457", "#6A1B9A",
            "#00838F", "#C62828", "#283593", "#00695C", "#EF6C00",
            "#4527A0", "#00796B"
        )
        private val ROW_COLOR_EVEN = Color.parseColor("#1A0E0A")
        private val ROW_COLOR_ODD = Color.parseColor("#2D1810")
    }

    /**
     * getOrPut runs the block only for an unseen league, so colorIndex advances once per new name;
     * with 12 palette entries the 13th league wraps to index 0 and shares the first league's
     * color.
     */
    private fun getLeagueColor(leagueName: String): Int {
        return leagueColorCache.getOrPut(leagueName) {
            val color = Color.parseColor(LEAGUE_COLOR_PALETTE[colorIndex % LEAGUE_COLOR_PALETTE.size])
            colorIndex++
            color
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_basketball_match, parent, false)
        return ViewHolder(view)
    }

    /**
     * Stripes follow adapter position, so after an insert or removal a row's stripe changes only
     * when that row is rebound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val match = getItem(position)

        // 交替行背景
        holder.rowLayout.setBackgroundColor(if (position % 2 == 0) ROW_COLOR_EVEN else ROW_COLOR_ODD)

        // 编号
        val matchNum = match.matchNumStr
        // Splits the number after two characters onto two lines, e.g. "AB123" becomes "AB" over
        // "123"; take and drop do not throw on shorter strings, which leave an empty second line.
        val prefix = matchNum.take(2)
        val suffix = matchNum.drop(2)
        holder.tvMatchNum.text = "$prefix\n$suffix"

        // 联赛（含圆角色块背景）
        val leagueColor = getLeagueColor(match.leagueAbbName)
        holder.tvLeague.text = match.leagueAbbName
        // Reuses the layout's GradientDrawable when the background is one, otherwise installs a
        // new one; setColor and cornerRadius then change it in place.
        val bg = holder.tvLeague.background as? GradientDrawable ?: GradientDrawable().also {
            holder.tvLeague.background = it
        }
        bg.setColor(leagueColor)
        bg.cornerRadius = 8f

        // 对阵
        holder.tvTeams.text = "${match.homeTeamAbbName} VS ${match.awayTeamAbbName}"

        // 时间（日期去掉前 5 个字符 + 换行 + 时间）
        val shortDate = match.matchDate.substring(5)
        // substring(5) above needs matchDate to be at least five characters long or it throws; for
        // a yyyy-MM-dd value it leaves MM-dd.
        holder.tvMatchTime.text = "$shortDate\n${match.matchTime}"

        // 销售状态标签
        val sellStatus = match.sellStatus
        // Sell status "1" or "2" shows 售 only when matchStatus is exactly "Selling", otherwise 待;
        // any other sellStatus, including null or empty, shows 停.
        if (sellStatus == "1" || sellStatus == "2") {
            // 售/待 — 用 matchStatus 细分
            if (match.matchStatus == "Selling") {
                holder.tvSellStatus.text = "售"
                holder.tvSellStatus.setTextColor(Color.parseColor("#66BB6A"))
            } else {
                holder.tvSellStatus.text = "待"
                holder.tvSellStatus.setTextColor(Color.parseColor("#FFA726"))
            }
        } else {
            holder.tvSellStatus.text = "停"
            holder.tvSellStatus.setTextColor(Color.parseColor("#78909C"))
        }

        // 变化 map
        val changeMap = match.oddsChangeMap
        // 找各玩法
        val hdcOdds = match.oddsList.firstOrNull { it.poolCode == "HDC" }
        // Only the first entry with each pool code is used; if none exists, both sides show "--"
        // and the single badge is hidden.
        val hdcPool = match.poolList.firstOrNull { it.poolCode == "HDC" }
        // When oddsChangeMap is null every change is null, so values render in the neutral color
        // with no arrow text.
        val hdcChange = changeMap?.get("HDC")
        val hdcGoalLine = hdcOdds?.goalLine ?: ""
        // Writes either the bracketed goal line with a trailing space or empty text, so a recycled
        // row never keeps a previous match's line.
        holder.tvHdcGoalLine.text = if (hdcGoalLine.isNotEmpty()) "($hdcGoalLine) " else ""
        bindOddsValue(holder.tvHdcH, holder.ivHdcH, hdcOdds?.h, hdcChange?.h)
        bindOddsValue(holder.tvHdcA, holder.ivHdcA, hdcOdds?.a, hdcChange?.a)
        // The badge shows only when cbtSingle is exactly 1; any other value or a missing pool
        // hides it.
        holder.tvSingleHDC.visibility = if (hdcPool?.cbtSingle == 1) View.VISIBLE else View.GONE

        // MNL follows the HDC steps but has no goal line to show.
        val mnlOdds = match.oddsList.firstOrNull { it.poolCode == "MNL" }
        val mnlPool = match.poolList.firstOrNull { it.poolCode == "MNL" }
        val mnlChange = changeMap?.get("MNL")
        bindOddsValue(holder.tvMnlH, holder.ivMnlH, mnlOdds?.h, mnlChange?.h)
        bindOddsValue(holder.tvMnlA, holder.ivMnlA, mnlOdds?.a, mnlChange?.a)
        holder.tvSingleMNL.visibility = if (mnlPool?.cbtSingle == 1) View.VISIBLE else View.GONE

        val hiloOdds = match.oddsList.firstOrNull { it.poolCode == "HILO" }
        val hiloPool = match.poolList.firstOrNull { it.poolCode == "HILO" }
        val hiloChange = changeMap?.get("HILO")
        val hiloGoalLine = hiloOdds?.goalLine ?: ""
        holder.tvHiloGoalLine.text = if (hiloGoalLine.isNotEmpty()) "($hiloGoalLine) " else ""
        bindOddsValue(holder.tvHiloH, holder.ivHiloH, hiloOdds?.h, hiloChange?.h)
        bindOddsValue(holder.tvHiloA, holder.ivHiloA, hiloOdds?.a, hiloChange?.a)
        holder.tvSingleHILO.visibility = if (hiloPool?.cbtSingle == 1) View.VISIBLE else View.GONE
    }

    /**
     * Change 1 appends ↑ in green and -1 appends ↓ in red; any other value, including null, shows
     * plain text. Null or empty odds show "--" in grey. The arrow ImageView is hidden on every
     * path, so direction is carried by the text alone.
     */
    private fun bindOddsValue(tvValue: TextView, ivArrow: ImageView, oddsValue: String?, change: Int?) {
        if (oddsValue.isNullOrEmpty()) {
            tvValue.text = "--"
            tvValue.setTextColor(Color.parseColor("#546E7A"))
            ivArrow.visibility = View.GONE
            return
        }

        ivArrow.visibility = View.GONE

        when (change) {
            1 -> {
                tvValue.text = "$oddsValue ↑"
                tvValue.setTextColor(Color.parseColor("#69F0AE"))
            }
            -1 -> {
                tvValue.text = "$oddsValue ↓"
                tvValue.setTextColor(Color.parseColor("#FF5252"))
            }
            else -> {
                tvValue.text = oddsValue
                tvValue.setTextColor(Color.parseColor("#ECEFF1"))
            }
        }
    }

    /**
     * Looks up each row view once when the holder is created, so binding does no hierarchy
     * searches; every id must exist in item_basketball_match, or assigning null to these non-null
     * properties throws during construction.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowLayout: LinearLayout = view.findViewById(R.id.rowLayout)
        val tvMatchNum: TextView = view.findViewById(R.id.tvMatchNum)
        val tvLeague: TextView = view.findViewById(R.id.tvLeague)
        val tvTeams: TextView = view.findViewById(R.id.tvTeams)
        val tvMatchTime: TextView = view.findViewById(R.id.tvMatchTime)
        val tvSellStatus: TextView = view.findViewById(R.id.tvSellStatus)

        // HDC
        val tvHdcGoalLine: TextView = view.findViewById(R.id.tvHdcGoalLine)
        val tvHdcH: TextView = view.findViewById(R.id.tvHdcH)
        val tvHdcA: TextView = view.findViewById(R.id.tvHdcA)
        val ivHdcH: ImageView = view.findViewById(R.id.ivHdcH)
        val ivHdcA: ImageView = view.findViewById(R.id.ivHdcA)
        val tvSingleHDC: TextView = view.findViewById(R.id.tvSingleHDC)

        // MNL
        val tvMnlH: TextView = view.findViewById(R.id.tvMnlH)
        val tvMnlA: TextView = view.findViewById(R.id.tvMnlA)
        val ivMnlH: ImageView = view.findViewById(R.id.ivMnlH)
        val ivMnlA: ImageView = view.findViewById(R.id.ivMnlA)
        val tvSingleMNL: TextView = view.findViewById(R.id.tvSingleMNL)

        // HILO
        val tvHiloGoalLine: TextView = view.findViewById(R.id.tvHiloGoalLine)
        val tvHiloH: TextView = view.findViewById(R.id.tvHiloH)
        val tvHiloA: TextView = view.findViewById(R.id.tvHiloA)
        val ivHiloH: ImageView = view.findViewById(R.id.ivHiloH)
        val ivHiloA: ImageView = view.findViewById(R.id.ivHiloA)
        val tvSingleHILO: TextView = view.findViewById(R.id.tvSingleHILO)
    }

    /**
     * Rows count as the same item when matchNumStr matches, so duplicate numbers would be treated
     * as one item; content changes are detected through BasketballMatch's equals.
     */
    class DiffCallback : DiffUtil.ItemCallback<BasketballMatch>() {
        override fun areItemsTheSame(old: BasketballMatch, new: BasketballMatch): Boolean {
            return old.matchNumStr == new.matchNumStr
        }

        override fun areContentsTheSame(old: BasketballMatch, new: BasketballMatch): Boolean {
            return old == new
        }
    }
}
