/*
 * Exports a collection's records as XML files packed into one archive, run as the export's task.
 * run resolves the query to record ids and the repository's export file, then hands both to
 * exportRecordsToXml. That method fetches each record, turns its primary entity into a record
 * element under a recordList root, and flushes the document in batches through writeXmlToArchive.
 * writeXmlToArchive stages each XML file in a per-export temp directory and then adds it to the
 * archive. tempDirPath is set in run, so run must come before any write, and setBatchSize must be
 * called before run to take effect.
 */
package com.selmevia.orion.editor.exporter;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.RecordXMLMapper;
import com.selmevia.orion.editor.util.ArchiveWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlExportProcessor extends ExportProcessor {

    private final static Logger logger = Logger.getLogger(XmlExportProcessor.class);

    /**
     * The default of -1 means no splitting: all records go into one file with no number in its
     * name.
     */
    private int batchSize = -1;
    private String tempDirPath = null;

    public XmlExportProcessor(Export exp, Collection collection, User user, Editor i, List<String> fieldList, List<String> sortFields) {
        super(exp, collection, user, i, fieldList, sortFields);
    }

    @Override
    public void run() {

        // Status 1 marks the export as running.
        export.setStatus(1);
        stateChanged();

        tempDirPath = FileUtils.getTempDirectoryPath() + File.separator + "exports" + File.separator + export.getId();

        try {

            LinkedHashMap<String, Object> rIdToMidMap = getRecordAndMediaIds(export.getQuery(), collection, export.getSearchType(), export.getPageSize(), export.getOffset());

            File expFile = inscribe.getRepository().getExportFile(new LunaCollectionId(export.getCollectionId()), export.getId(), export.getFilename());

            List<String> recordIds = new ArrayList<String>();
            // Ids follow the map's insertion order, and records are written in that order.
            recordIds.addAll(rIdToMidMap.keySet());

            exportRecordsToXml(recordIds, collection, user, expFile.getAbsolutePath(), fieldList, batchSize);

            File t = new File(tempDirPath);
            // File.delete removes a directory only when it is empty, which holds because each
            // staged file is deleted after it is archived.
            if (t.exists()) t.delete();

            // Moves to 2 only if the status is still 1, so a status set elsewhere during the
            // export is left as it is.
            if (export.getStatus() == 1) {
                export.setStatus(2);
                stateChanged();
            }

        } catch (Exception e) {
            // The temp directory is not removed on this path.
            error();
            e.printStackTrace();
        }
    }

    private void exportRecordsToXml(List<String> recordIds, Collection collection, User user, String filename, List<String> fieldList, int maxNumRecords) throws Exception {

        if (collection == null || recordIds == null) return;

        // Processing continues after this log: only the last-id test below then flushes, so every
        // record ends up in one unnumbered file.
        if (maxNumRecords <= 0) {
            logger.error("Invalid export file size selection!");
        }

        Document d = createNewXml();
        Element recordList = (Element) d.selectSingleNode("//descendant-or-self::recordList");

        int num = 0;
        ArchiveWriter archive = new ArchiveWriter(filename);
        for (String id : recordIds) {

            // num counts ids, including those with no record, so batch limits and file numbers
            // follow id positions rather than records written.
            num++;

            Record r = inscribe.getRecord(collection.getId(), Template.entityType.Record, "", id, user, -1, false);
            if (r == null) continue;
            r.moveToPrimaryEntity();

            RecordXMLMapper.cleanRecordXML(r.getCurrentEntity(), r);
            Element primaryEntity = (Element) r.getDocument().selectSingleNode("//descendant-or-self::entityList/entity");
            primaryEntity.setName("record");
            Attribute attr = primaryEntity.attribute("name");
            if (attr != null) {
                primaryEntity.remove(attr);
            }
            // A dom4j element can have only one parent, so it must leave the record's document
            // before it is added to recordList.
            primaryEntity.detach();
            recordList.add(primaryEntity);

            // flush a full batch, or whatever remains after the last record
            if ((maxNumRecords > 0 && num % maxNumRecords == 0) || num == recordIds.size()) {
                // This is ceil(num / size). With a size of 100 and 250 ids, files 1, 2 and 3 are
                // written at num 100, 200 and 250. With 50 ids, num stays below 100 and the single
                // file gets -1, so its name has no number.
                int fileNumber = (maxNumRecords > 0 && num >= maxNumRecords) ? ((num + maxNumRecords - 1) / maxNumRecords) : -1;
                writeXmlToArchive(archive, BaseXMLDoc.prettyPrintXML(d), fileNumber, export.getId());
                d.clearContent();
                d = createNewXml();
                recordList = (Element) d.selectSingleNode("//descendant-or-self::recordList");
            }

            primaryEntity = null;
            r = null;
            // Counts only records that were found.
            export.count++;
        }

        // whatever remains when the last ids resolved to no record
        if (!recordList.elements().isEmpty()) {
            int fileNumber = (maxNumRecords > 0 && num >= maxNumRecords) ? ((num + maxNumRecords - 1) / maxNumRecords) : -1;
            writeXmlToArchive(archive, BaseXMLDoc.prettyPrintXML(d), fileNumber, export.getId());
        }

        archive.close();

    }

    private Document createNewXml() {
        Element root = DocumentHelper.createElement("recordList");
        Document d = DocumentHelper.createDocument(root);
        d.setXMLEncoding("UTF-8");
        return d;
    }

    private void writeXmlToArchive(ArchiveWriter archive, String data, int fileNum, long exportId) {
        if (data.length() > 0) {
            String name = archive.getFilename();
            try {
                // An archive named export.zip gives export.3.xml, or export.xml when fileNum is
                // -1.
                name = FilenameUtils.getBaseName(name) + (fileNum >= 0 ? ("." + fileNum) : "") + ".xml";

                File f = new File(tempDirPath + File.separator + name);
                // Commons IO creates the missing temp directories.
                FileUtils.write(f, data, "UTF-8");
                archive.addToArchive(f, name);
                f.delete();

            } catch (IOException ex) {
                // The error is not rethrown, so this batch is missing from the archive while the
                // export can still reach status 2.
                logger.error("writeXmlToArchive", ex);
            }
        }
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

}
