package com.example.zoushitu

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.nio.file.Files

/** What the 排列3/5, 排列三 and 排列五 chart tests share: their five draws and how they read a chart. */
object PlCharts {
    private val draws = listOf("1,2,3,4,7", "1,1,3,4,9", "3,2,1,4,5", "6,6,6,8,0", "0,2,9,7,5")

    /** A data folder whose pl.json holds the five draws, oldest first. */
    fun data(): File = Files.createTempDirectory("pl").toFile().also { dir ->
        File(dir, "pl.json").writeText(draws.mapIndexed { i, d ->
            """{"issue":"202600${i + 1}","nums":[$d],"prize_pool":${123456789 + i},"pl5_first_count":${3 + i},""" +
                """"pl5_sales":20000000,"pl3_direct_count":${96 + i},"pl3_direct_amount":1040,"pl3_group6_count":${1 + i},"pl3_sales":30000000}"""
        }.joinToString(",", "[", "]"))
    }

    /** The chart's rows in order: the draws, then the hot row, then the cold row. */
    fun rows(a: Activity): List<View> = a.findViewById<RecyclerView>(R.id.recyclerView)
        .let { rv -> (0 until rv.adapter!!.itemCount).map { rv.layoutManager!!.findViewByPosition(it)!! } }

    /** A text cell's text, or what a group of cells shows with empty cells left out. */
    fun View.show(id: Int): String = findViewById<View>(id).let { v ->
        if (v is ViewGroup) (0 until v.childCount).map { (v.getChildAt(it) as TextView).text }.filter { it.isNotEmpty() }.joinToString(" ")
        else (v as TextView).text.toString()
    }

    fun View.show(vararg ids: Int) = ids.map { show(it) }
}
