/*
 * Reads an ID3v2.3 or v2.4 tag from the start of an audio stream into a TrackInfo holding title,
 * artist, album and year. It then passes that result, or null, to a callback once the loader's
 * background work finishes. Subclasses supply the background work. readTags checks the 10-byte
 * header and walks the tag frame by frame, using synchsafe to decode sizes and text to decode each
 * text frame's bytes.
 */
package com.prirodex.walii;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base of the loaders that read the tags of an audio file from the file itself (its ID3v2 tag,
 * text frames TIT2, TPE1, TALB and TYER or TDRC). It reports to its callback on the main thread,
 * with null when the file could not be read or has no tag.
 */
public abstract class LocalAudioMetadataLoader<P> extends TrackInfoLoader<P, TrackInfo> {

    /**
     * Indexed by a frame's encoding byte masked to its low two bits, so the values 0 to 3 pick
     * these charsets in order.
     */
    private static final Charset[] ENCODINGS = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };

    private final TrackInfoCallback callback;

    protected LocalAudioMetadataLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        this.callback.onResult(result);
    }

    /**
     * Reads the ID3v2.3 or v2.4 tag at the start of in; null when there is none.
     */
    static TrackInfo readTags(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        // Bytes 0 to 2 must spell ID3 and byte 3 is the major version; anything below version 3
        // returns null without being parsed.
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] < 3) {
            return null;
        }
        int version = header[3];
        // Bytes 6 to 9 hold the tag size, not counting this 10-byte header; readFully throws
        // EOFException when the stream is shorter than that.
        byte[] tag = new byte[synchsafe(header, 6)];
        data.readFully(tag);
        TrackInfo info = new TrackInfo();
        int pos = 0;
        // Frames run until the padding (zero bytes) or the end of the tag.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // v2.4 gives frame sizes synchsafe, v2.3 as plain integers.
            int size = version >= 4 ? synchsafe(tag, pos + 4) : (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16 | (tag[pos + 6] & 0xff) << 8 | tag[pos + 7] & 0xff;
            pos += 10;
            // A size running past the tag is cut to what remains, and a negative v2.3 size (top
            // bit set) becomes 0, so later reads stay inside tag.
            size = Math.max(0, Math.min(size, tag.length - pos));
            // Only non-empty frames whose id starts with T are decoded; all others are stepped
            // over by their size.
            if (size > 0 && id.startsWith("T")) {
                String text = text(tag, pos, size);
                if ("TIT2".equals(id)) {
                    info.title = text;
                } else if ("TPE1".equals(id)) {
                    info.artist = text;
                } else if ("TALB".equals(id)) {
                    info.album = text;
                } else if ("TYER".equals(id)) {
                    info.year = text;
                } else if ("TDRC".equals(id)) {
                    // A v2.4 recording time such as "2019-05-01": its year.
                    info.year = text.length() > 4 ? text.substring(0, 4) : text;
                }
            }
            // Unknown and skipped frames still advance by their size, so pos lands on the next
            // frame header.
            pos += size;
        }
        return info;
    }

    private static int synchsafe(byte[] b, int at) {
        // Each byte contributes only its low 7 bits: 00 00 02 01 gives 2<<7 | 1 = 257.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
    }

    /**
     * A text frame: one encoding byte (ISO-8859-1, UTF-16 with BOM, UTF-16BE, UTF-8), then the
     * text, maybe ended by zeros.
     */
    private static String text(byte[] frame, int at, int size) {
        // size is at least 1 here, so the encoding byte exists; the text itself is the remaining
        // size - 1 bytes.
        Charset charset = ENCODINGS[frame[at] & 3];
        String text = new String(frame, at + 1, size - 1, charset);
        int end = text.length();
        // Trailing NUL characters used as terminators are dropped, so "Abc\0" becomes "Abc", and a
        // text of only NULs becomes empty.
        while (end > 0 && text.charAt(end - 1) == 0) {
            end--;
        }
        return text.substring(0, end);
    }
}
