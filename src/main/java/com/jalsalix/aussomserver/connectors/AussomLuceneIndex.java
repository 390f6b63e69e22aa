/*
 * Indexes files from disk into Lucene and searches them, with each result and each failure handed
 * back as an Aussom value. A subclass first sets `directory` and calls initWriter, which opens the
 * writer, commits and opens a reader and searcher. After that, addFile, addTextFile and
 * addMarkdownFile queue documents through indexDocument, and Markdown input is reduced to plain
 * text by stripMarkdown first. commit() makes the queued documents visible to search() and
 * searchAfter() by refreshing `reader` and rebuilding `searcher`, and close() releases reader,
 * writer and directory. Failures are returned as AussomException values rather than thrown.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;

public class AussomLuceneIndex {

    /**
     * Set by a subclass before initWriter runs, and reset to null by close().
     */
    protected Directory directory = null;
    protected IndexWriter writer = null;
    protected DirectoryReader reader = null;
    protected IndexSearcher searcher = null;
    /**
     * Shared by IndexWriterConfig and every QueryParser, so query text is tokenized the same way
     * as the indexed "content" field.
     */
    protected StandardAnalyzer analyzer = new StandardAnalyzer();

    /**
     * DOTALL lets a fence span lines, and the lazy `.*?` stops at the nearest closing fence, so
     * text between two separate blocks survives.
     */
    private static final Pattern PATTERN_FENCED_CODE = Pattern.compile("(?s)```.*?```");
    /**
     * MULTILINE makes `^` match at every line start, so each "# ", "## " and so on is dropped, not
     * only one on the first line.
     */
    private static final Pattern PATTERN_HEADERS = Pattern.compile("^#+\\s+", Pattern.MULTILINE);
    private static final Pattern PATTERN_BLOCKQUOTE = Pattern.compile("^>\\s+", Pattern.MULTILINE);
    private static final Pattern PATTERN_UL = Pattern.compile("^[*+-]\\s+", Pattern.MULTILINE);
    private static final Pattern PATTERN_OL = Pattern.compile("^\\d+\\.\\s+", Pattern.MULTILINE);
    /**
     * Matches a line holding only three or more of `-`, `*` or `_`, such as "---" or "***", with
     * optional trailing spaces.
     */
    private static final Pattern PATTERN_HR = Pattern.compile("^[-*_]{3,}\\s*$", Pattern.MULTILINE);

    /**
     * The extension check ignores case, so "Notes.MD" takes the Markdown path and "notes.txt" or a
     * name with no extension takes the plain text path.
     */
    public AussomType addFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        String path = ((AussomString) args.get(0)).getValueString();
        if (path.toLowerCase().endsWith(".md"))
            return addMarkdownByPath(env, path);
        else
            return addTextByPath(env, path);
    }

    public AussomType addTextFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        String path = ((AussomString) args.get(0)).getValueString();
        return addTextByPath(env, path);
    }

    public AussomType addMarkdownFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        String path = ((AussomString) args.get(0)).getValueString();
        return addMarkdownByPath(env, path);
    }

    public AussomType commit(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The writer is null before a subclass has created the index and again after close().
        if (writer == null)
            return new AussomException("luceneIndex.commit(): Index is not open. Call open() or create() first.");
        try {
            writer.commit();
            // Reopen searcher so search() sees docs added since the last commit.
            if (reader == null) {
                // Opens a fresh reader when none is held.
                reader = DirectoryReader.open(directory);
            } else {
                // openIfChanged returns null when nothing new was committed, so the current reader
                // is kept; otherwise the old one is closed before being replaced.
                DirectoryReader newReader = DirectoryReader.openIfChanged(reader);
                if (newReader != null) {
                    reader.close();
                    reader = newReader;
                }
            }
            // The searcher is rebuilt even when the reader did not change, so it always wraps the
            // reader held now.
            searcher = new IndexSearcher(reader);
            // Returning the class instance lets script calls chain, for example add, add, then
            // commit.
            return env.getClassInstance();
        } catch (IOException e) {
            return new AussomException("luceneIndex.commit(): IO Exception. (" + e.getMessage() + ")");
        }
    }

    public AussomType search(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The searcher only sees committed data, so documents added since the last commit() are
        // not found yet.
        if (searcher == null)
            return new AussomException("luceneIndex.search(): No committed data to search. Call commit() after adding files.");
        String queryStr = ((AussomString) args.get(0)).getValueString();
        // Defaults to 10 hits; a second argument of any type other than int is ignored.
        int maxResults = 10;
        if (args.size() > 1 && args.get(1).getType() == cType.cInt)
            maxResults = (int) ((AussomInt) args.get(1)).getValue();
        try {
            // Query terms without a field prefix are matched against the analyzed "content" field.
            QueryParser parser = new QueryParser("content", analyzer);
            Query query = parser.parse(queryStr);
            TopDocs topDocs = searcher.search(query, maxResults);
            AussomList results = new AussomList();
            for (ScoreDoc sd : topDocs.scoreDocs) {
                // Only "path" and "snippet" are stored, so the full content cannot be returned
                // here.
                Document doc = searcher.storedFields().document(sd.doc);
                AussomMap entry = new AussomMap();
                entry.put("path", new AussomString(doc.get("path") != null ? doc.get("path") : ""));
                entry.put("score", new AussomDouble(sd.score));
                String snippet = doc.get("snippet");
                entry.put("snippet", new AussomString(snippet != null ? snippet : ""));
                // The Lucene document number and the score form the cursor that searchAfter()
                // reads back from a result map.
                entry.put("_docId", new AussomInt(sd.doc));
                results.add(entry);
            }
            return results;
        } catch (ParseException e) {
            return new AussomException("luceneIndex.search(): Parse Exception for query '" + queryStr + "'. (" + e.getMessage() + ")");
        } catch (IOException e) {
            return new AussomException("luceneIndex.search(): IO Exception. (" + e.getMessage() + ")");
        }
    }

    // Pages through results using the '_docId' and 'score' of the last result
    // of the previous page as the cursor.
    public AussomType searchAfter(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (searcher == null)
            return new AussomException("luceneIndex.searchAfter(): No committed data to search. Call commit() after adding files.");
        // Argument order differs from search(): the last result map of the previous page comes
        // first, then the query, then the optional count.
        AussomMap lastResult = (AussomMap) args.get(0);
        String queryStr = ((AussomString) args.get(1)).getValueString();
        int maxResults = 10;
        if (args.size() > 2 && args.get(2).getType() == cType.cInt)
            maxResults = (int) ((AussomInt) args.get(2)).getValue();
        try {
            int docId = (int) ((AussomInt) lastResult.getValue().get("_docId")).getValue();
            // The float score was widened to a double in the result map; narrowing it back
            // restores the exact float, for example 1.25f becomes 1.25 and then 1.25f again.
            float score = (float) ((AussomDouble) lastResult.getValue().get("score")).getValue();
            ScoreDoc after = new ScoreDoc(docId, score);
            QueryParser parser = new QueryParser("content", analyzer);
            Query query = parser.parse(queryStr);
            // Returns up to maxResults hits ranked after the (score, doc) pair, so the same query
            // string should be passed for every page.
            TopDocs topDocs = searcher.searchAfter(after, query, maxResults);
            AussomList results = new AussomList();
            for (ScoreDoc sd : topDocs.scoreDocs) {
                Document doc = searcher.storedFields().document(sd.doc);
                AussomMap entry = new AussomMap();
                entry.put("path", new AussomString(doc.get("path") != null ? doc.get("path") : ""));
                entry.put("score", new AussomDouble(sd.score));
                String snippet = doc.get("snippet");
                entry.put("snippet", new AussomString(snippet != null ? snippet : ""));
                entry.put("_docId", new AussomInt(sd.doc));
                results.add(entry);
            }
            return results;
        } catch (ParseException e) {
            return new AussomException("luceneIndex.searchAfter(): Parse Exception for query '" + queryStr + "'. (" + e.getMessage() + ")");
        } catch (IOException e) {
            return new AussomException("luceneIndex.searchAfter(): IO Exception. (" + e.getMessage() + ")");
        }
    }

    public AussomType close(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Order is reader, writer, then directory, since the first two use the directory; an
        // IOException at any step skips the remaining closes and is returned as an exception
        // value.
        try {
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (directory != null) {
                directory.close();
                directory = null;
            }
            searcher = null;
            // Returns null rather than the instance, so close() ends a call chain.
            return new AussomNull();
        } catch (IOException e) {
            return new AussomException("luceneIndex.close(): IO Exception. (" + e.getMessage() + ")");
        }
    }

    public AussomType getDocCount(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (writer == null)
            return new AussomException("luceneIndex.getDocCount(): Index is not open.");
        try {
            // A reader opened from the writer is near-real-time and counts uncommitted additions;
            // after create plus three adds and no commit, this returns 3 while search() finds
            // nothing.
            DirectoryReader nrt = DirectoryReader.open(writer);
            int count = nrt.numDocs();
            nrt.close();
            return new AussomInt(count);
        } catch (IOException e) {
            return new AussomException("luceneIndex.getDocCount(): IO Exception. (" + e.getMessage() + ")");
        }
    }

    // ---- Protected helpers for subclasses ----

    protected void initWriter(IndexWriterConfig.OpenMode mode) throws IOException {
        // Precondition: `directory` must already be set; with OpenMode.CREATE any existing index
        // in it is replaced.
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setOpenMode(mode);
        writer = new IndexWriter(directory, config);
        // Commit immediately so the index is readable before the first user-driven commit()
        writer.commit();
        // Opened on the directory rather than the writer, so it reflects only committed state
        // until commit() refreshes it.
        reader = DirectoryReader.open(directory);
        searcher = new IndexSearcher(reader);
    }

    private AussomType addTextByPath(Environment env, String path) {
        if (writer == null)
            return new AussomException("luceneIndex.addTextFile(): Index is not open. Call open() or create() first.");
        try {
            // Reads the whole file into memory and decodes it with the platform default charset.
            String content = new String(Files.readAllBytes(Paths.get(path)));
            // addDocument does not replace earlier entries, so adding the same path twice leaves
            // two documents.
            indexDocument(path, content);
            return env.getClassInstance();
        } catch (IOException e) {
            return new AussomException("luceneIndex.addTextFile(): IO Exception reading '" + path + "'. (" + e.getMessage() + ")");
        }
    }

    private AussomType addMarkdownByPath(Environment env, String path) {
        if (writer == null)
            return new AussomException("luceneIndex.addMarkdownFile(): Index is not open. Call open() or create() first.");
        try {
            String raw = new String(Files.readAllBytes(Paths.get(path)));
            // Stripping happens before indexDocument, so both the indexed text and the snippet
            // come from the plain text.
            String content = stripMarkdown(raw);
            indexDocument(path, content);
            return env.getClassInstance();
        } catch (IOException e) {
            return new AussomException("luceneIndex.addMarkdownFile(): IO Exception reading '" + path + "'. (" + e.getMessage() + ")");
        }
    }

    protected void indexDocument(String path, String content) throws IOException {
        Document doc = new Document();
        // StringField indexes the path as one untokenized term and stores it for results.
        doc.add(new StringField("path", path, Field.Store.YES));
        // Analyzed for search but not stored, which is why results carry the snippet instead.
        doc.add(new TextField("content", content, Field.Store.NO));
        // Keeps the first 200 characters: content of 500 characters yields characters 0 to 199,
        // and content of 120 characters is kept whole.
        String snippet = content.length() > 200 ? content.substring(0, 200) : content;
        doc.add(new StoredField("snippet", snippet));
        writer.addDocument(doc);
    }

    protected String stripMarkdown(String markdown) {
        // Order matters: fenced blocks go before inline code so triple backticks are not taken as
        // inline pairs, and images go before links so "![a](u)" does not leave "!a". Trace: "##
        // Title\n**bold** [link](u)" becomes "## Title\n**bold** link", then "## Title\nbold
        // link", then "Title\nbold link", and finally "Title bold link".
        String result = markdown;
        // Fenced code blocks → single space
        result = PATTERN_FENCED_CODE.matcher(result).replaceAll(" ");
        // Inline code
        result = result.replaceAll("`[^`]*`", " ");
        // Images ![alt](url) → alt
        result = result.replaceAll("!\\[([^\\]]*)]\\([^)]*\\)", "$1");
        // Links [text](url) → text
        result = result.replaceAll("\\[([^\\]]+)]\\([^)]*\\)", "$1");
        // Bold / italic
        result = result.replaceAll("[*_]{1,3}([^*_\n]+)[*_]{1,3}", "$1");
        // Block prefixes
        result = PATTERN_HEADERS.matcher(result).replaceAll("");
        // A ">" is removed only when whitespace follows it at the start of a line.
        result = PATTERN_BLOCKQUOTE.matcher(result).replaceAll("");
        // Requires whitespace after the marker, so a "---" rule line is left for PATTERN_HR rather
        // than being taken as a list item.
        result = PATTERN_UL.matcher(result).replaceAll("");
        result = PATTERN_OL.matcher(result).replaceAll("");
        // Runs last, removing rule lines while keeping their line breaks, which the whitespace
        // collapse then flattens.
        result = PATTERN_HR.matcher(result).replaceAll("");
        // Collapse whitespace
        return result.replaceAll("\\s+", " ").trim();
    }
}
