/*
 * Fills one FileBean from the attributes of each element named file that the SAX parser reports.
 * The document and end-element callbacks only delegate to the base class. The parser must drive
 * this handler before the file field is read.
 */
package app.presence

import android.text.TextUtils
import com.obrorio.well_message.bean.FileBean
import java.math.BigDecimal
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * SAX 解析 file XML 结构的处理器
 */
class FileXmlHandler : DefaultHandler() {

    /**
     * This one instance is filled in place; if several file elements appear, each overwrites every
     * field, so the last one wins and its missing attributes become null.
     */
    val file = FileBean()

    override fun endDocument() {
        super.endDocument()
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        super.endElement(uri, localName, qName)
    }

    override fun startDocument() {
        super.startDocument()
    }

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        super.startElement(uri, localName, qName, attributes)
        // Matching is on qName, the raw tag name; attributes of other elements are ignored.
        if ("file" == qName) {
            // Numeric fields follow one pattern: a missing attribute or the literal text "null"
            // gives null, and anything else must parse, so "42" gives 42 while "" or "abc" throws
            // NumberFormatException out of the parse.
            file.message_id = if (attributes?.getValue("message_id") == null) null
            else if (attributes.getValue("message_id") == "null") null
            else attributes.getValue("message_id").toLong()

            // String fields such as path are copied as is, so the text "null" stays the string
            // "null", unlike in the numeric fields.
            file.path = attributes?.getValue("path")
            // length stays a string: missing or "null" gives null, empty gives "", and any other
            // value is read as a decimal and truncated toward zero, so "12.9" gives "12" and
            // "-3.7" gives "-3".
            file.length = if (attributes?.getValue("length") == null) null
            else if (attributes.getValue("length") == "null") null
            else if (TextUtils.isEmpty(attributes.getValue("length"))) ""
            else BigDecimal(attributes.getValue("length"))
                .setScale(0, BigDecimal.ROUND_DOWN).toString()

            file.thumb_path = attributes?.getValue("thumb_path")
            file.id = attributes?.getValue("id")
            file.thumb_id = attributes?.getValue("thumb_id")
            // is_dir is never null here: only the exact text "true" gives true, while a missing
            // attribute, "TRUE" or "1" give false.
            file.is_dir = attributes?.getValue("is_dir") == "true"
            file.name = attributes?.getValue("name")
            file.size = if (attributes?.getValue("size") == null) null
            else if (attributes.getValue("size") == "null") null
            else attributes.getValue("size").toLong()

            file.thumb_size = if (attributes?.getValue("thumb_size") == null) null
            else if (attributes.getValue("thumb_size") == "null") null
            else attributes.getValue("thumb_size").toLong()

            file.usage = attributes?.getValue("usage")
            file.read = if (attributes?.getValue("read") == null) null
            else if (attributes.getValue("read") == "null") null
            else attributes.getValue("read").toLong()

            file.user_id = if (attributes?.getValue("user_id") == null) null
            else if (attributes.getValue("user_id") == "null") null
            else attributes.getValue("user_id").toLong()

            // w and h are parsed as Int, so a value above 2147483647 throws.
            file.w = if (attributes?.getValue("w") == null) null
            else if (attributes.getValue("w") == "null") null
            else attributes.getValue("w").toInt()

            file.h = if (attributes?.getValue("h") == null) null
            else if (attributes.getValue("h") == "null") null
            else attributes.getValue("h").toInt()
        }
    }
}
