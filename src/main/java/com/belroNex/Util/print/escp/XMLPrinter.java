/*
 * Prints a receipt described in XML on an IPrint printer. print() may first splice extra centered
 * text in before the closing tags, and then checks that the link is CONNECTED. Next it asks the
 * printer to initialise. The init callback parses the document with an XmlPullParser, turns each
 * child of <print> into printer calls, and then sends the job. Any failure shows a non-cancelable
 * dialog on the activity's UI thread: no link, unreadable XML, or a print result other than None.
 * The dialog's retry reruns print() with the same XML, and its cancel runs the callback. The
 * callback also runs when the job finishes with None.
 */
package com.belroNex.Util.print.escp;

import android.content.DialogInterface;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.print.IPrint;
import com.belroNex.Util.print.Printer;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.TextAlign;
import com.belroNex.Util.print.WeakPrintInitListener;
import com.belroNex.Util.print.WeakPrintListener;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * Class to read XML document file and print them on the receipt printer
 */
public class XMLPrinter {
    /**
     * Namespace for parser.require; null skips the namespace check, which matches the disabled
     * namespace processing.
     */
    private static final String ns = null;
    /**
     * Matches </print> plus any <feed/> or <cut/> tags right before it, so appended text lands
     * before trailing feeds and the cut: in "...<feed/><cut/></print>" the match starts at <feed/>.
     */
    private final Pattern END = Pattern.compile("(<(feed|cut)[^>]*?/>\\s*?)*</print>");
    private final IPrint mPrinter;
    /**
     * Activity held weakly; it runs the error dialog on its UI thread.
     */
    private final WeakReference<belroNexActivity> mService;

    public XMLPrinter(belroNexActivity service, IPrint printer) {
        mService = new WeakReference<belroNexActivity>(service);
        mPrinter = printer;
    }


    /**
     * Always returns true; the outcome arrives only through the dialog or the callback.
     */
    public boolean print(String xmlFile, String toAppendFile, final Runnable callback) {
        //Append file at the end of doc
        if (toAppendFile != null) {
            int pos = -1;
            // Example: "<print><text>A</text><cut/></print>" with "Thanks" becomes
            // "...</text><feed/><text align="center">Thanks</text><cut/></print>". The appended
            // text is inserted as raw markup, so any tags in it are parsed too.
            Matcher matcher = END.matcher(xmlFile);
            if (matcher.find()) {
                pos = matcher.start();
            }
            // With no </print> match, pos stays -1 and the extra text is dropped without notice.
            if (pos >= 0)
                xmlFile = xmlFile.substring(0, pos) + "<feed/><text align=\"center\">" + toAppendFile + "</text>" + xmlFile.substring(pos);
        }
        // Nothing is sent without a CONNECTED printer; retry from the dialog repeats this whole
        // check.
        if (mPrinter.getPrinterState() != ConnectionState.CONNECTED) {
            showReceiptPrintError(PrinterError.NoAnswer, xmlFile, callback);
            return true;
        }
        // The merged XML travels in the listener's mData, and the listener holds this XMLPrinter
        // only weakly.
        mPrinter.initPrinter(new WeakPrintInitListener<XMLPrinter>(this, xmlFile) {
            @Override
            public void printerInit(final PrinterError error) {

                try {
                    final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // With namespace processing off, tag names are compared as written, prefixes
                    // included.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(new StringReader((String) mData));
                    // Moves to the root start tag, which readDocument requires to be <print>.
                    parser.nextTag();
                    readDocument(parser);
                } catch (Exception e) {
                    e.printStackTrace();
                    //Cannot read file
                    mParent.get().showReceiptPrintError(PrinterError.DataError, (String) mData, callback);
                    return;
                }

                // The job is sent only after the whole document has become printer calls; its
                // result, None or an error, goes through showReceiptPrintError.
                mPrinter.print(new WeakPrintListener<XMLPrinter>(mParent.get(), mData) {
                    @Override
                    public void onPrintFinish(PrinterError error) {
                        mParent.get().showReceiptPrintError(error, (String) mData, callback);
                    }
                });
            }


        });
        return true;
    }

    private void showReceiptPrintError(final PrinterError error, final String xmlFile, final Runnable callback) {
        // None means success: the callback runs at once on the current thread, with no dialog.
        if (error != PrinterError.None) {
            mService.get().runOnUiThread(new WeakRunnable<XMLPrinter>(this, xmlFile) {
                @Override
                public void run() {
                    // The dialog cannot be dismissed, so the user must choose retry or cancel.
                    new belroNexAlertDialog(mService.get()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.print_error_title).setMessage(Printer.getError(error)).setPositiveButton(R.string.print_error_retry,
                            new WeakDialogInterfaceOnClickListener<XMLPrinter>(mParent.get(), mData) {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry passes the already-merged XML with null append text,
                                    // so the extra text is not inserted a second time.
                                    View().print((String) mData, null, callback);
                                }

                            }).setNegativeButton(R.string.print_error_cancel, new WeakDialogInterfaceOnClickListener<XMLPrinter>(mParent.get()) {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel ends the attempt; the callback is the only sign that it is
                            // finished.
                            if (callback != null)
                                callback.run();
                        }

                    }).show();
                }

            });
        } else if (callback != null)
            callback.run();
    }

    /**
     * Walks the direct children of <print> until its end tag. Each handler must leave the parser
     * on its child's END_TAG so that the loop's next() moves past it.
     */
    private void readDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "print");
        while (parser.next() != XmlPullParser.END_TAG) {
            // Events other than start tags, such as whitespace between children, are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Starts by looking for the entry tag
            if (name.equals("text")) {
                readText(parser);
            } else if (name.equals("value")) {
                readValue(parser);
            } else if (name.equals("feed")) {
                readFeed(parser);
            } else if (name.equals("cut")) {
                readCut(parser);
            } else if (name.equals("line")) {
                readLine(parser);
            } else {
                // Unknown elements are passed over together with everything inside them.
                skip(parser);
            }
        }
    }

    /**
     * Counts nested start and end tags from the current START_TAG until depth returns to 0, which
     * leaves the parser on the matching END_TAG. For example, <a><b/></a> goes 1, 2, 1, 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG){
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "feed");
        // For example, <feed line="3"/> feeds 3 lines; a non-numeric value throws
        // NumberFormatException, which print() turns into DataError.
        String lines = parser.getAttributeValue(null, "line");
        if (lines != null && lines.length() > 0) {
            mPrinter.lineFeed(Integer.parseInt(lines));
        } else {
            // With neither line nor unit set, a single default line feed is issued.
            String units = parser.getAttributeValue(null, "unit");
            if (units != null && units.length() > 0) {
                //TODO read feed distance
            } else
                mPrinter.lineFeed();
        }
        // Steps onto the END_TAG; this holds only for an empty element such as <feed/>, because
        // text inside would stop the document loop early.
        parser.next();
    }

    private void readCut(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "cut");
        String cutType = parser.getAttributeValue(null, "type");
        // type is matched case-insensitively: no_feed and a missing or empty type call papercut(),
        // and feed calls feedPapercut(). Other values, such as "full", make no call.
        if (cutType != null && cutType.length() > 0) {
            if (cutType.equalsIgnoreCase("no_feed")) {
                mPrinter.papercut();
            } else if (cutType.equalsIgnoreCase("feed")) {
                mPrinter.feedPapercut();
            } else if (cutType.equalsIgnoreCase("reserve")) {
                //TODO read reserve
            }
        } else {
            mPrinter.papercut();
        }
        parser.next();
    }

    private void readLine(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "line");
        // Prints a full-width separator; any attributes are ignored.
        mPrinter.printLine();
        parser.next();
    }

    private void readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "text");
        //Text
        TextAlign align = getAlignement(parser.getAttributeValue(null, "align"));
        // dw, dh, ul, em and it count as true only for a case-insensitive "true"; missing, empty
        // or other values count as false.
        boolean bigWidth = getDoubleWidth(parser.getAttributeValue(null, "dw"));
        boolean bigHeight = getDoubleheight(parser.getAttributeValue(null, "dh"));
        boolean underline = getUnderline(parser.getAttributeValue(null, "ul"));
        boolean emphased = getBold(parser.getAttributeValue(null, "em"));
        boolean italic = getBold(parser.getAttributeValue(null, "it"));
        String text = readInline(parser);

        // printText takes height before width, the reverse of the order the attributes are read
        // above.
        mPrinter.printText(text, align, bigHeight, bigWidth, underline, emphased, italic);

        // Requires the parser to be on </text>; child elements inside <text> fail this check, and
        // the job aborts as DataError.
        parser.require(XmlPullParser.END_TAG, ns, "text");
    }

    private void readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "value");
        //Text & Value
        TextAlign align = getAlignement(parser.getAttributeValue(null, "align"));
        boolean bigWidth = getDoubleWidth(parser.getAttributeValue(null, "dw"));
        boolean bigHeight = getDoubleheight(parser.getAttributeValue(null, "dh"));
        boolean underline = getUnderline(parser.getAttributeValue(null, "ul"));
        boolean emphased = getBold(parser.getAttributeValue(null, "em"));
        boolean italic = getBold(parser.getAttributeValue(null, "it"));
        // A missing label or value attribute is passed to printValue as null.
        String label = parser.getAttributeValue(null, "label");
        String value = parser.getAttributeValue(null, "value");

        mPrinter.printValue(label, value, align, bigHeight, bigWidth, underline, emphased, italic);

        // Steps onto </value>; like feed, value must be an empty element.
        parser.next();
    }


    /**
     * Null or empty gives false; otherwise Boolean.parseBoolean applies, so "TRUE" is true and
     * "yes" is false.
     */
    private boolean getUnderline(String value) {
        return value == null || value.length() == 0 ? false : Boolean.parseBoolean(value);
    }

    private boolean getBold(String value) {
        return value == null || value.length() == 0 ? false : Boolean.parseBoolean(value);
    }

    private boolean getDoubleWidth(String value) {
        return value == null || value.length() == 0 ? false : Boolean.parseBoolean(value);
    }

    private boolean getDoubleheight(String value) {
        return value == null || value.length() == 0 ? false : Boolean.parseBoolean(value);
    }

    /**
     * Matches center or right case-insensitively; null, empty or anything else, such as "middle",
     * gives LEFT.
     */
    private TextAlign getAlignement(String value) {
        if (value == null || value.length() == 0)
            return TextAlign.LEFT;
        if (value.equalsIgnoreCase("center"))
            return TextAlign.CENTER;
        else if (value.equalsIgnoreCase("right"))
            return TextAlign.RIGHT;
        return TextAlign.LEFT;
    }

    /**
     * Returns the element's text, or "" when the next event is not TEXT, as with <text/>, where
     * the parser is already on the end tag. After text is read, nextTag moves to the closing tag.
     */
    private String readInline(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

}
