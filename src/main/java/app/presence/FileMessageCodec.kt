/*
 * Converts FileBean values to and from XML. parseFileBean escapes stray ampersands in the body and
 * feeds it to a SAX parser, with FileXmlHandler filling the bean. toElement goes the other way,
 * building a file element from the bean's non-null fields. unescape decodes the lt, gt and amp
 * entities in plain text.
 */
package app.presence

import com.obrorio.well_message.bean.FileBean
import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory
import o.a.b.a.z.b
import o.a.b.a.z.d_2
import o.a.b.a.z.f_2

/**
 * FileBean ↔ XML 编解码
 */
object FileMessageCodec {

    /**
     * 转义 & 符号，防止 XML 解析异常
     */
    fun escapeAmpersand(plainText: String): String {
        // Existing "&amp;" is first collapsed so it is not escaped twice: both "a&b" and "a&amp;b"
        // become "a&amp;b".
        val unescaped = plainText.replace("&amp;", "&")
        // Every remaining & becomes &amp;, including one that starts another entity, so "&lt;"
        // turns into "&amp;lt;" and the parser later reads it back as the literal text "&lt;".
        return buildString {
            for (c in unescaped) {
                if (c == '&') append("&amp;") else append(c)
            }
        }
    }

    /**
     * 还原 XML 实体字符
     */
    fun unescape(plainText: String): String {
        var result = plainText
        // Each contains check tests the original input, not the partly decoded result; for
        // example, "a&lt;b&gt;c" becomes "a<b>c".
        if (plainText.contains("&lt;")) result = result.replace("&lt;", "<")
        if (plainText.contains("&gt;")) result = result.replace("&gt;", ">")
        // Replacing "&amp;" last keeps decoding to one pass: "&amp;lt;" yields "&lt;", not "<".
        if (plainText.contains("&amp;")) result = result.replace("&amp;", "&")
        return result
    }

    /**
     * 使用 SAX 从消息体中解析文件信息。
     */
    fun parseFileBean(body: String): FileBean {
        val factory = SAXParserFactory.newInstance()
        // 关闭外部实体解析，防止 XXE；解析器不支持这些特性时保持默认
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (ignored: Exception) {
        }
        val parser = factory.newSAXParser()
        val handler = FileXmlHandler()
        // Escaping comes first so a bare & does not make the parse fail; the SAX parser turns each
        // &amp; back into &, so attribute values reach the handler unescaped.
        val input = escapeAmpersand(body)
        // Parse errors propagate to the caller; when no element named file appears, the returned
        // bean keeps its unfilled fields.
        parser.parse(ByteArrayInputStream(input.toByteArray(Charsets.UTF_8)), handler)
        return handler.file
    }

    /**
     * 从 FileBean 生成 XML 元素。
     */
    @Throws(f_2::class)
    fun toElement(info: FileBean): b {
        // Each non-null field is passed to j under its own field name, and numbers are written as
        // plain decimal strings, so null fields are left out rather than written as "null".
        val e = d_2.a("file")
        info.id?.let { e.j("id", it) }
        info.usage?.let { e.j("usage", it) }
        info.name?.let { e.j("name", it) }
        info.size?.let { e.j("size", java.lang.Long.toString(it)) }
        info.thumb_size?.let { e.j("thumb_size", java.lang.Long.toString(it)) }
        // is_dir is written as "true" or "false", which matches the handler's check for the exact
        // text "true".
        info.is_dir?.let { e.j("is_dir", it.toString()) }
        info.path?.let { e.j("path", it) }
        info.thumb_path?.let { e.j("thumb_path", it) }
        info.thumb_id?.let { e.j("thumb_id", it) }
        info.message_id?.let { e.j("message_id", java.lang.Long.toString(it)) }
        info.read?.let { e.j("read", java.lang.Long.toString(it)) }
        info.length?.let { e.j("length", it) }
        info.finished?.let { e.j("finished", java.lang.Long.toString(it)) }
        info.user_id?.let { e.j("user_id", java.lang.Long.toString(it)) }
        info.w?.let { e.j("w", Integer.toString(it)) }
        info.h?.let { e.j("h", Integer.toString(it)) }
        return e
    }
}
