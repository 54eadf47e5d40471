/*
 * Value classes for recognised text: a result holds its full text and blocks, a block its bounds
 * and lines, a line its words, and a word its own text and bounds.
 */
package ocr;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the result type of the on-device text recogniser that OcrDecoder was written
 * against (not served by Maven Central): text in blocks, lines and words, each with its bounds.
 */
public class OcrResult {
    private final String text;
    private final List<OcrBlock> blocks;

    public OcrResult(String text, List<OcrBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<OcrBlock> getBlocks() {
        return blocks;
    }

    public static class OcrBlock {
        private final Rect bounds;
        private final List<OcrLine> lines;

        public OcrBlock(Rect bounds, List<OcrLine> lines) {
            this.bounds = bounds;
            this.lines = lines;
        }

        public Rect getBounds() {
            return bounds;
        }

        public List<OcrLine> getLines() {
            return lines;
        }
    }

    public static class OcrLine {
        private final List<OcrWord> words;

        public OcrLine(List<OcrWord> words) {
            this.words = words;
        }

        public List<OcrWord> getWords() {
            return words;
        }
    }

    public static class OcrWord {
        private final String text;
        private final Rect bounds;

        public OcrWord(String text, Rect bounds) {
            this.text = text;
            this.bounds = bounds;
        }

        public String getText() {
            return text;
        }

        public Rect getBounds() {
            return bounds;
        }
    }

    static OcrResult empty() {
        return new OcrResult("", Collections.<OcrBlock>emptyList());
    }
}
