/*
 * Room type converters that store a Calendar as its epoch milliseconds and rebuild a Calendar in
 * the default time zone from that value.
 */
package com.syvelia.downloader.data

import androidx.room.TypeConverter
import java.util.Calendar

class Converter {

    @TypeConverter
    fun calendarToDateStamp(calendar: Calendar?): Long? = calendar?.timeInMillis

    @TypeConverter
    fun dateStampToCalendar(value: Long): Calendar = Calendar.getInstance().apply { timeInMillis = value}
}
