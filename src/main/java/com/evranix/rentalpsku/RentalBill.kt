/*
 * Collects a rental customer's bill from loosely named key/value extras, tidies it for display,
 * and saves it to and restores it from JSON. The companion's from reads each field through a
 * lookup the caller supplies, formatting money, durations and item lists on the way in. fromJson
 * takes the stored values as they are and only rebuilds the item pairs. Both return null when
 * customer, total and items are all blank, so callers get either a bill with something to show or
 * nothing. mergedWith and withDuration fill gaps from an earlier bill or a separate duration text
 * without overwriting values this bill already has.
 */
package com.evranix.rentalpsku

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// A customer's bill, built from key/value extras.
//
// ---------------------------------------------------------------------------
// RECOGNISED KEYS (all optional; the first non-empty key of each group wins)
// ---------------------------------------------------------------------------
//   customer / pelanggan / nama / customer_name : customer name
//   total / tagihan / bill / amount             : amount to pay  e.g. "25000" (shown as Rp)
//   duration_text / durasi / play_duration / duration
//                                               : duration; a bare number is read as MINUTES
//   items / rincian                             : line items, see below
//   note / catatan                              : any free text
//
// `items`/`rincian` accepts:
//   • JSON array of objects: [{"name":"Makanan","amount":"15000"}, {"nama":"Nasi","harga":"15000"}]
//   • JSON array of pairs:   [["Makanan","15000"],["Minuman","5000"]]
//   • simple list:           "Nasi: 15000; Teh = 5000"   (also | or newline separated)
// At most six items are kept.
// ---------------------------------------------------------------------------
data class RentalBill(
    val customer: String,
    val total: String,
    val duration: String,
    val items: List<Pair<String, String>>,
    val note: String,
) {
    /**
     * Duration and note are not counted, so a bill holding only a duration or a note counts as
     * empty, and from and fromJson then return null.
     */
    val isEmpty: Boolean get() = customer.isBlank() && total.isBlank() && items.isEmpty()

    /** Uses [text] as the duration only when this bill has none. */
    fun withDuration(text: String): RentalBill =
        if (duration.isBlank() && text.isNotBlank()) copy(duration = text) else this

    /** Fields left blank (or an empty item list) here are taken from [older]. */
    fun mergedWith(older: RentalBill?): RentalBill {
        // A null older bill leaves this one unchanged; an empty item list is replaced as a whole
        // and never merged entry by entry.
        if (older == null) return this
        return copy(
            customer = customer.ifBlank { older.customer },
            total = total.ifBlank { older.total },
            duration = duration.ifBlank { older.duration },
            items = items.ifEmpty { older.items },
            note = note.ifBlank { older.note },
        )
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("customer", customer)
        put("total", total)
        put("duration", duration)
        put("items", JSONArray().apply {
            // Each item is written as a two-element array [name, amount], which is the only item
            // form fromJson reads back.
            items.forEach { (n, p) -> put(JSONArray().put(n).put(p)) }
        })
        put("note", note)
    }

    companion object {
        private const val MAX_ITEMS = 6
        /**
         * Caps customer and item names, plain-text totals and durations at 60 characters; the note
         * has its own cap of 120.
         */
        private const val MAX_TEXT = 60

        /**
         * Keys are tried in the given order; a key that holds only spaces falls through to the
         * next, and an empty string comes back when none has text.
         */
        private fun fromFirst(get: (String) -> String?, vararg keys: String): String =
            keys.firstNotNullOfOrNull { key ->
                get(key)?.trim()?.takeIf { it.isNotEmpty() }
            }.orEmpty()

        fun from(get: (String) -> String?): RentalBill? {
            val customer = fromFirst(get, "customer", "pelanggan", "nama", "customer_name")
            // Total and duration are formatted once, here, so toJson stores display-ready text and
            // fromJson does not format it again.
            val total = formatMoney(fromFirst(get, "total", "tagihan", "bill", "amount"))
            val duration = formatDuration(
                fromFirst(get, "duration_text", "durasi", "play_duration", "duration"))
            val itemsRaw = fromFirst(get, "items", "rincian")
            val note = fromFirst(get, "note", "catatan")
            val bill = RentalBill(
                customer = customer.take(MAX_TEXT),
                total = total,
                duration = duration,
                items = parseItems(itemsRaw),
                note = note.take(120),
            )
            // Returning null instead of an empty bill lets the caller tell that no recognised key
            // carried a customer, total or item.
            return if (bill.isEmpty) null else bill
        }

        fun fromJson(json: String?): RentalBill? {
            if (json.isNullOrBlank()) return null
            return try {
                val b = JSONObject(json)
                val items = mutableListOf<Pair<String, String>>()
                // Only array entries are read; an item stored as an object or a plain string is
                // skipped, and a missing second element reads as an empty amount.
                b.optJSONArray("items")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        arr.optJSONArray(i)?.let {
                            items += it.optString(0) to it.optString(1)
                        }
                    }
                }
                val bill = RentalBill(
                    customer = b.optString("customer"),
                    total = b.optString("total"),
                    duration = b.optString("duration"),
                    items = items,
                    note = b.optString("note"),
                )
                if (bill.isEmpty) null else bill
            } catch (e: Exception) {
                // Malformed JSON yields null, the same result as having no saved bill.
                null
            }
        }

        fun formatMoney(raw: String): String {
            // Numbers become "Rp " with "." as thousands and "," as decimal
            // separator; anything else is kept as text.
            val v = raw.trim()
            if (v.isEmpty()) return ""
            // Spaces are removed before parsing, so "25 000" reads as 25000; "Rp 25000" fails to
            // parse and is kept as text.
            val n = v.replace(" ", "").toDoubleOrNull()
            // For 25000 the pattern is #,##0, giving "Rp 25.000"; for 1500.5 it is #,##0.##,
            // giving "Rp 1.500,5".
            return if (n != null) {
                val symbols = DecimalFormatSymbols(Locale("in", "ID")).apply {
                    groupingSeparator = '.'
                    decimalSeparator = ','
                }
                // Whole amounts show without decimals; others with up to two places.
                val pattern = if (n % 1.0 == 0.0) "#,##0" else "#,##0.##"
                "Rp " + DecimalFormat(pattern, symbols).format(n)
            } else {
                v.take(MAX_TEXT)
            }
        }

        fun formatDuration(raw: String): String {
            val v = raw.trim()
            if (v.isEmpty()) return ""
            // A value with an s/m/h unit suffix is left blank; a bare number
            // is read as minutes.
            if (v.matches(Regex("""^\d+(\.\d+)?[smh]$"""))) return ""
            // Only whole numbers count as minutes: "90" becomes "1 jam 30 menit", while "1.5" or
            // "90 min" fail toLongOrNull and are kept as text.
            val minutes = v.toLongOrNull()
            return if (minutes != null) minutesText(minutes) else v.take(MAX_TEXT)
        }

        fun minutesText(totalMinutes: Long): String {
            // Zero or negative minutes give an empty string, so a duration of "0" or "-5" shows
            // nothing.
            if (totalMinutes <= 0) return ""
            val h = totalMinutes / 60
            val m = totalMinutes % 60
            // For example, 45 gives "45 menit", 120 gives "2 jam" and 150 gives "2 jam 30 menit".
            return when {
                h == 0L -> "$m menit"
                m == 0L -> "$h jam"
                else -> "$h jam $m menit"
            }
        }

        private fun parseItems(raw: String): List<Pair<String, String>> {
            if (raw.isBlank()) return emptyList()
            val out = mutableListOf<Pair<String, String>>()
            // A leading "[" alone selects the JSON path; if the array does not parse, the
            // exception is swallowed and no items are returned, with no fallback to the simple
            // list.
            if (raw.trimStart().startsWith("[")) {
                try {
                    val arr = JSONArray(raw)
                    for (i in 0 until arr.length()) {
                        val item = arr.opt(i)
                        // optString with a default uses the fallback only when the key is absent
                        // or null, so a present but empty "name" stops the chain and the blank
                        // check below drops the item.
                        val pair = when (item) {
                            // Several key spellings are accepted for name and amount.
                            is JSONObject ->
                                item.optString("name", item.optString("label",
                                    item.optString("nama"))) to
                                    item.optString("amount", item.optString("price",
                                        item.optString("total", item.optString("harga"))))
                            is JSONArray -> item.optString(0) to item.optString(1)
                            else -> null
                        }
                        // Items with a blank name are skipped; each kept amount goes through
                        // formatMoney, so "15000" becomes "Rp 15.000".
                        if (pair != null && pair.first.isNotBlank()) {
                            out += pair.first.take(MAX_TEXT) to formatMoney(pair.second)
                        }
                    }
                } catch (e: Exception) {
                }
            } else {
                raw.split(';', '\n', '|')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { line ->
                        // "Name : 12000" / "Name = 12000"
                        val sep = maxOf(line.lastIndexOf(':'), line.lastIndexOf('='))
                        // The last ':' or '=' is the separator, so "Paket A: 2 jam = 20000" is
                        // named "Paket A: 2 jam"; with the separator at index 0, the whole line
                        // becomes the name.
                        if (sep > 0) {
                            out += line.substring(0, sep).trim().take(MAX_TEXT) to
                                formatMoney(line.substring(sep + 1))
                        } else {
                            // A line with no separator still shows, without an amount.
                            out += line.take(MAX_TEXT) to ""
                        }
                    }
            }
            // Every entry is parsed first, and only the first six are kept.
            return out.take(MAX_ITEMS)
        }
    }
}
