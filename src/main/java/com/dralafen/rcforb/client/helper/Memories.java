/*
 * Reads and writes a list of frequency memories as XML. parseMemories turns each Mem element into
 * a FrequencyMemory and posts it to a UI handler. saveLocalMemories writes the list to a private
 * app file in the same element layout, and loadLocalMemories reads that file back through
 * parseMemories. Handler messages use what 2, with arg1 3 to clear the list and arg1 2 to carry
 * one memory as obj.
 */
package com.dralafen.rcforb.client.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralafen.rcforb.client.objects.FrequencyMemory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Memories {
    /**
     * Stations parsing
     * @param inputStream stream with stations
     * @param needLocal send a clear message to the handler first
     * @param uiHandler handles stations
     * @return error code
     */
    public int parseMemories(InputStream inputStream, boolean needLocal, Handler uiHandler) {
        // Returns 0 on success, -1 for a parse error or null document, -2 for an I/O error and -3
        // for a parser setup error. When an error is returned, the handler may already have
        // received the clear message and some entries.
        int code = 0;
        if (needLocal && (uiHandler != null)) {
            // ask the handler to clear the station list
            Log.d("Handler", "Sending clear information");
            // The clear message goes out before parsing, so the handler empties its list even when
            // parsing then fails.
            Message msg = uiHandler.obtainMessage(2, null);
            msg.arg1 = 3;
            msg.arg2 = 0;
            uiHandler.sendMessage(msg);
        }
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // never resolve external entities
            dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            dBuilder.isValidating();

            Document doc = dBuilder.parse(inputStream, null);
            if (doc == null) {
                return -1;
            }
            doc.getDocumentElement().normalize();
            // getElementsByTagName searches all descendants, so Mem elements at any depth are
            // taken in document order.
            NodeList nList = doc.getElementsByTagName("Mem");
            int length = nList.getLength();
            Log.d("Parse", "Stations count:" + length);
            for (int temp = 0; temp < length; temp++) {
                Node nNode = nList.item(temp);
                if (nNode == null) {
                    Log.d("Parse", "nNode is null");
                }
                // Memories are numbered from 1 by their position among the Mem elements, not by
                // any value in the file, and every one is marked local.
                FrequencyMemory memory = new FrequencyMemory(temp + 1);
                memory.isLocal = true;
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    // For each field only the first matching descendant is read. A missing field
                    // becomes an empty string, or 0 for the frequency.
                    NodeList info = eElement.getElementsByTagName("Name");
                    if (info.getLength() > 0) {
                        memory.name = info.item(0).getTextContent();
                    } else {
                        memory.name = "";
                    }

                    info = eElement.getElementsByTagName("Info");
                    if (info.getLength() > 0) {
                        memory.info = info.item(0).getTextContent();
                    } else {
                        memory.info = "";
                    }

                    info = eElement.getElementsByTagName("Freq");
                    String freq;
                    if (info.getLength() > 0) {
                        freq = info.item(0).getTextContent();
                        // Integer.decode also accepts 0x or # hex and reads a leading 0 as octal.
                        // Text that is not a number throws NumberFormatException, which this
                        // method does not catch.
                        memory.frequency = Integer.decode(freq);
                    } else {
                        memory.frequency = 0;
                    }
                    info = eElement.getElementsByTagName("Mode");
                    if (info.getLength() > 0) {
                        memory.mode = info.item(0).getTextContent();
                    } else {
                        memory.mode = "";
                    }
                    info = eElement.getElementsByTagName("Filter");
                    if (info.getLength() > 0) {
                        memory.filter = info.item(0).getTextContent();
                    } else {
                        memory.filter = "";
                    }
                    info = eElement.getElementsByTagName("CTCSS");
                    if (info.getLength() > 0) {
                        memory.ctcss = info.item(0).getTextContent();
                    } else {
                        memory.ctcss = "";
                    }
                    info = eElement.getElementsByTagName("DCS");
                    if (info.getLength() > 0) {
                        memory.dcs = info.item(0).getTextContent();
                    } else {
                        memory.dcs = "";
                    }

                }
                // Sends one message per memory, in document order.
                if (uiHandler != null) {
                    Message msg = uiHandler.obtainMessage(2, memory);
                    msg.arg1 = 2;
                    msg.arg2 = 0;
                    uiHandler.sendMessage(msg);
                }
            }
            return 0;
        } catch (SAXException e) {
            code = -1;
            e.printStackTrace();
        } catch (IOException e) {
            code = -2;
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            code = -3;
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Builds one Mem element in the layout parseMemories reads. Null text fields are replaced with
     * empty strings on the passed object itself, so the caller's memory is changed.
     */
    private String memoryToXml(FrequencyMemory mem) {
        String temp = "";
        if (mem.name == null) {
            mem.name = "";
        }
        if (mem.info == null) {
            mem.info = "";
        }
        if (mem.mode == null) {
            mem.mode = "";
        }
        if (mem.filter == null) {
            mem.filter = "";
        }
        if (mem.ctcss == null) {
            mem.ctcss = "";
        }
        if (mem.dcs == null) {
            mem.dcs = "";
        }
        // Text fields are escaped with Xml.getXMLString, and the frequency is written as a plain
        // decimal int. RPTShift and RPTOff are always written holding a newline and are never read
        // back by parseMemories.
        temp += "<Mem>";
        temp += "<Name>" + Xml.getXMLString(mem.name) + "</Name>";
        temp += "<Info>" + Xml.getXMLString(mem.info) + "</Info>";
        temp += "<Freq>" + mem.frequency + "</Freq>";
        temp += "<Mode>" + Xml.getXMLString(mem.mode) + "</Mode>";
        temp += "<Filter>" + Xml.getXMLString(mem.filter) + "</Filter>";
        temp += "<CTCSS>" + Xml.getXMLString(mem.ctcss) + "</CTCSS>";
        temp += "<DCS>" + Xml.getXMLString(mem.dcs) + "</DCS>";
        temp += "<RPTShift>\n</RPTShift>";
        temp += "<RPTOff>\n</RPTOff>";
        temp += "</Mem>\n";
        return temp;
    }

    /**
     * Convert local memories to xml and saves them to file
     *
     * @param stations list of memories to save
     * @param currentRemoteName text written right after the opening Mems tag
     * @param activity Activity
     */
    public void saveLocalMemories(List<FrequencyMemory> stations, String currentRemoteName, Activity activity) {
        String Filename = "LocalMemories";
        // currentRemoteName becomes text directly inside Mems. parseMemories reads only Mem
        // elements, so this text is not returned on load.
        String memories = "<Mems>" + currentRemoteName;
        for (FrequencyMemory mem : stations) {
            memories += memoryToXml(mem);
        }
        memories += "</Mems>";

        Log.d("saveLocalMemories", memories);
        try {
            // MODE_PRIVATE replaces any earlier file content. The string is encoded with the
            // platform default charset, and any failure is only printed.
            FileOutputStream fos = activity.openFileOutput(Filename, Context.MODE_PRIVATE);
            fos.write(memories.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads local memories from file and passes them to the handler
     *
     * @param activity Activity
     */
    public void loadLocalMemories(Activity activity, Handler uiHandler) {
        String Filename = "LocalMemories";
        try {
            // If the file does not exist, openFileInput throws before parseMemories runs. The
            // handler then gets no clear message, and its list stays as it was.
            InputStream inputStream = activity.openFileInput(Filename);
            // needLocal is true, so the handler first clears its list and then receives the stored
            // memories.
            parseMemories(inputStream, true, uiHandler);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

};
