// Stand-in for com.googlecode.tesseract.android.TessBaseAPI (tess-two, an Android AAR with native
// code): each call hands the image on to Debian's `tesseract` program (tesseract-ocr), with the
// tessdata directory, language and page-seg mode given, and returns what it reads.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {
    private String tessdataDir;
    private String language;
    private int pageSegMode = 6; // tess-two's default, PSM_SINGLE_BLOCK
    private File image;

    /** datapath is the parent of tessdata/; the model is datapath/tessdata/language.traineddata. */
    public boolean init(String datapath, String language) {
        File tessdata = new File(datapath, "tessdata");
        if (!tessdata.isDirectory()) {
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        }
        for (String lang : language.split("\\+")) {
            if (!new File(tessdata, lang + ".traineddata").isFile()) {
                return false;
            }
        }
        this.tessdataDir = tessdata.getAbsolutePath();
        this.language = language;
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public void setImage(Bitmap bmp) {
        clear();
        try {
            image = File.createTempFile("tess", ".png");
            image.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(image)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getUTF8Text() {
        String text = run("txt");
        return text == null ? null : text.trim();
    }

    /** The mean of the words' confidences, 0 when nothing was read. */
    public int meanConfidence() {
        int[] conf = wordConfidences();
        if (conf.length == 0) {
            return 0;
        }
        int sum = 0;
        for (int c : conf) {
            sum += c;
        }
        return sum / conf.length;
    }

    public int[] wordConfidences() {
        String tsv = run("tsv");
        List<Integer> conf = new ArrayList<>();
        if (tsv != null) {
            for (String line : tsv.split("\n")) {
                String[] f = line.split("\t");
                // level 5 rows are words: level, page, block, par, line, word, l, t, w, h, conf, text
                if (f.length >= 12 && f[0].equals("5") && !f[11].trim().isEmpty()) {
                    conf.add((int) Math.round(Double.parseDouble(f[10])));
                }
            }
        }
        int[] out = new int[conf.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = conf.get(i);
        }
        return out;
    }

    public ResultIterator getResultIterator() {
        String hocr = run("hocr");
        if (hocr == null) {
            return null;
        }
        return new ResultIterator(hocr);
    }

    public void clear() {
        if (image != null) {
            image.delete();
            image = null;
        }
    }

    public void end() {
        clear();
        tessdataDir = null;
        language = null;
    }

    /** Runs tesseract on the image with the given output config (txt, tsv, hocr); null without an image. */
    private String run(String config) {
        if (image == null || tessdataDir == null) {
            return null;
        }
        List<String> cmd = new ArrayList<>();
        cmd.add("tesseract");
        cmd.add(image.getAbsolutePath());
        cmd.add("stdout");
        cmd.add("--tessdata-dir");
        cmd.add(tessdataDir);
        cmd.add("-l");
        cmd.add(language);
        cmd.add("--psm");
        cmd.add(String.valueOf(pageSegMode));
        if (config.equals("hocr")) {
            cmd.add("-c");
            cmd.add("hocr_char_boxes=1");
        }
        if (!config.equals("txt")) { // as a variable: the app's tessdata folder holds no configs/
            cmd.add("-c");
            cmd.add("tessedit_create_" + config + "=1");
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
            // one thread, as tess-two runs: OpenMP's spinning threads make each call seconds long
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
            }
            if (p.waitFor() != 0) {
                return null;
            }
            return new String(buf.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
