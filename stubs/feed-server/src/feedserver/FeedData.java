/*
 * Stand-in for the station feed's data (https://www.station-feed.example): loads the data set of
 * stubs/feed-server/data and answers the queries the stand-in server needs, dates computed from now.
 */
package feedserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class FeedData {
    static final long DAY = 86400000L;
    /** The data's days are dated this far behind the clock: each day-0 item has aired by 13:00 UTC, so before then "today" is yesterday and a run at any hour sees the same items. */
    static final long DATA_DAY_LAG = 13 * 3600000L;

    static class Segment {
        int id;
        String guid, title;
        long air;
        int length;
        Element xml;
        Program program;

        boolean aired(long now) {
            return air + length * 1000L <= now;
        }
    }

    static class Program {
        int id, stationId;
        String title, mediaType;
        Element xml;
        final List<Segment> segments = new ArrayList<>();
    }

    final Element stations, programs, schedules, feeds, playlists, tv, pages;

    FeedData(File dir) throws Exception {
        stations = load(dir, "stations.xml");
        programs = load(dir, "programs.xml");
        schedules = load(dir, "schedules.xml");
        feeds = load(dir, "feeds.xml");
        playlists = load(dir, "playlists.xml");
        tv = load(dir, "tv.xml");
        pages = load(dir, "pages.xml");
    }

    private static Element load(File dir, String name) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Expanded at once: a deferred DOM is not safe to read from the server's several threads.
        f.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        Document doc = f.newDocumentBuilder().parse(new File(dir, name));
        return doc.getDocumentElement();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || n.getNodeName().equals(name))) result.add((Element) n);
        }
        return result;
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    static int intOf(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static long startOfDay(long time) {
        return time - Math.floorMod(time, DAY);
    }

    /** Today's UTC midnight minus days-ago, plus time "HH:mm". */
    static long dayTime(long now, String daysAgo, String time) {
        String[] hm = time.split(":");
        return startOfDay(now) - intOf(daysAgo, 0) * DAY + (intOf(hm[0], 0) * 60L + intOf(hm[1], 0)) * 60000L;
    }

    Element station(int id) {
        for (Element s : children(stations, "station")) {
            if (intOf(text(s, "id"), -1) == id) return s;
        }
        return null;
    }

    /** The programs with their segments, air dates computed for now, newest segment first. */
    List<Program> programs(long now) {
        List<Program> result = new ArrayList<>();
        for (Element p : children(programs, "program")) {
            Program program = new Program();
            program.id = intOf(text(p, "id"), -1);
            program.stationId = intOf(p.getAttribute("station-id"), 0);
            program.title = text(p, "title");
            program.mediaType = text(p, "media-type");
            program.xml = p;
            for (Element s : children(p, "segment")) {
                Segment seg = new Segment();
                seg.id = intOf(text(s, "id"), -1);
                seg.guid = s.getAttribute("guid");
                seg.title = text(s, "title");
                seg.length = intOf(text(s, "length"), 0);
                seg.air = dayTime(now - DATA_DAY_LAG, s.getAttribute("days-ago"), s.getAttribute("time"));
                seg.xml = s;
                seg.program = program;
                program.segments.add(seg);
            }
            for (Element series : children(p, "segment-series")) {
                for (int i = 0; i < intOf(series.getAttribute("count"), 0); i++) {
                    Segment seg = new Segment();
                    seg.id = intOf(series.getAttribute("first-id"), 0) + i;
                    seg.guid = "series-" + seg.id;
                    seg.air = dayTime(now - DATA_DAY_LAG, String.valueOf(i), series.getAttribute("time"));
                    seg.title = series.getAttribute("title") + ", " + String.format(Locale.US, "%tb %<te", seg.air);
                    seg.length = intOf(series.getAttribute("length"), 0);
                    Element xml = p.getOwnerDocument().createElement("segment");
                    add(xml, "id", String.valueOf(seg.id));
                    add(xml, "title", seg.title);
                    add(xml, "length", String.valueOf(seg.length));
                    add(xml, "url", "{host}/web/segments/" + seg.id);
                    add(xml, "audio-url", "{host}/audio/" + seg.id + ".wav");
                    seg.xml = xml;
                    seg.program = program;
                    program.segments.add(seg);
                }
            }
            program.segments.sort((a, b) -> Long.compare(b.air, a.air));
            result.add(program);
        }
        return result;
    }

    Program program(int id, long now) {
        for (Program p : programs(now)) {
            if (p.id == id) return p;
        }
        return null;
    }

    static void add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        e.setTextContent(text);
        parent.appendChild(e);
    }

    Element feed(String id) {
        for (Element f : children(feeds, "feed")) {
            if (f.getAttribute("id").equals(id)) return f;
        }
        return null;
    }

    static long published(Element item, long now) {
        return dayTime(now - DATA_DAY_LAG, item.getAttribute("days-ago"), item.getAttribute("time"));
    }

    /** A feed's items published by now, newest first. */
    static List<Element> items(Element feed, long now) {
        List<Element> items = new ArrayList<>();
        for (Element item : children(feed, "item")) {
            if (published(item, now) <= now) items.add(item);
        }
        items.sort((a, b) -> Long.compare(published(b, now), published(a, now)));
        return items;
    }
}
