/*
 * Stores collection files in Google Cloud Storage, with one bucket per collection id whose name
 * comes from cleanBucketName applied to the id's string form. initialize must run first: it reads
 * the service-account key file and builds the shared Storage client, and it fills the credential
 * and projectId fields. createCollectionBucket uses projectId, and getDownloadUrl signs its links
 * with the private key held in credential. Uploads and copies return a map keyed by
 * ExternalStorageDAO constants, or null on failure. Downloads either stream the object into a
 * local file or fetch only its metadata.
 */
package com.selmevia.orion.editor.media.storage;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.StorageScopes;
import com.google.api.services.storage.model.Bucket;
import com.google.api.services.storage.model.StorageObject;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.media.ExternalStorageDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

public class GoogleStorageService implements ExternalStorageDAO {

    private static final String APPLICATION_NAME = "LUNA/7";

    private static final Logger logger = Logger.getLogger(GoogleStorageService.class);

    /**
     * Shared client built once by initialize; every storage operation below dereferences it
     * without a null check.
     */
    private Storage storage;

    /**
     * Path of the JSON service-account key; it must be set before initialize is called.
     */
    private String keyFilePath = "";

    private GoogleCredential credential = null;

    /**
     * Filled from the key file's project_id entry as a side effect of getStorageService, and used
     * as the owning project when buckets are inserted.
     */
    String projectId = null;

    // Default expiration time in milliseconds - 50 mins
    private long downloadExpirationTime = 3000000;

    /**
     * Opens the key file twice: once to build a credential scoped to all Storage scopes, and once
     * as raw JSON to read project_id. Both credential and projectId are assigned here before the
     * client is built.
     */
    private Storage getStorageService() throws IOException, GeneralSecurityException {
        /* Authorize the request. */
        credential =
                GoogleCredential.fromStream(new FileInputStream(keyFilePath)).createScoped(
                        StorageScopes.all());

        /* Initialize the JSON factory. */
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        /* Extract the project ID from the key file. */
        JsonParser googleKeyJson =
                jsonFactory.createJsonParser(new FileInputStream(keyFilePath));

        // skipToKey moves the parser to the value of project_id, and parseAndClose reads that
        // value as a String and closes the stream.
        googleKeyJson.skipToKey("project_id");

        projectId = googleKeyJson.parseAndClose(String.class);

        Storage.Builder builder = new Storage.Builder(GoogleNetHttpTransport.newTrustedTransport(), jsonFactory,
                credential).setApplicationName(APPLICATION_NAME);
        // When rootUrl is set, API requests go to that host instead of the library's default
        // endpoint.
        return (rootUrl == null ? builder : builder.setRootUrl(rootUrl)).build();
    }

    /**
     * The method is synchronized and checks for null, so concurrent callers build the client at
     * most once. On failure the error is logged and storage stays null, so a later call tries
     * again.
     */
    public synchronized void initialize() {
        if (storage == null) {
            try {
                storage = getStorageService();
            } catch (IOException e) {
                logger.error("Could not open keyFilePath: " + keyFilePath);
            } catch (GeneralSecurityException e) {
                logger.error("Security error in Google Storage Access", e);
            }
        }
    }

    @Override
    public String createCollectionBucket(LunaCollectionId lcId, String cloudStorageType,
                                         Map<String, String> labels) throws Exception {
        // Example: an id string "My Coll~1" becomes "my_coll-1".
        String bucketName = cleanBucketName(lcId.toString());

        try {
            Bucket bucket =
                    storage.buckets().insert(projectId,
                            new Bucket().setName(bucketName).setLocation("US")
                                    .setStorageClass(cloudStorageType).setLabels(labels)).execute();
            return bucket.getName();
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError ge = e.getDetails();
            int code = ge.getCode();

            // HTTP 409 (conflict) means a bucket with this name already exists, and the method
            // returns the same value as the success path.
            if (code == 409) {
                // Looks like we already created the bucket so everything is good to continue adding items
                return bucketName;
            } else {
                logger.error("Error while creating bucket " + bucketName + "\n"
                        + ge.getMessage(), e);
                throw e;
            }
        }
        catch (Exception e) {
            logger.error("Creating bucket failed", e);
            throw e;
        }
    }

    @Override
    public Map<Integer, Object> insertIntoBucket(LunaCollectionId lcId, File file,
                                                 String destination, Map<String, String> metadata, String checksum) {

        // Stays null unless execute succeeds, so callers see null for every failure instead of an
        // exception.
        Map<Integer, Object> cloudResponse = null;

        try {
            InputStream inputStream = new FileInputStream(file);
            long byteCount = file.length();

            // Create a media content to attach the file content to newly created object
            InputStreamContent mediaContent = new InputStreamContent("application/octet-stream", inputStream);
            mediaContent.setLength(byteCount);

            // Create and set object notes, checksum and other properties into object
            StorageObject objectMetadata = new StorageObject().setName(destination);
            // The caller's CRC32C is sent on the object resource in the base64 form that
            // getCheckSum produces.
            objectMetadata.setMetadata(metadata).setCrc32c(checksum);

            //Creating the insert object request
            Storage.Objects.Insert insertObject =
                    storage.objects().insert(cleanBucketName(lcId.toString()), objectMetadata, mediaContent);
            // This also sets the name query parameter of the insert request, in addition to the
            // name inside the object resource.
            insertObject.setName(destination);

            // Small files are uploaded directly with a single request
            if (mediaContent.getLength() > 0
                    && mediaContent.getLength() <= 2 * 1000 * 1000 /* 2MB */) {
                insertObject.getMediaHttpUploader().setDirectUploadEnabled(true);
            }

            StorageObject storedObj = insertObject.execute();
            cloudResponse = new HashMap<Integer, Object>();
            // The stored path is the object's media download link, not the object name passed in
            // as destination.
            cloudResponse.put(CLOUD_FILE_PATH, storedObj.getMediaLink());
            cloudResponse.put(CLOUD_FILE_CRC32C, storedObj.getCrc32c());
            cloudResponse.put(CLOUD_FILE_CREATION_TIME, storedObj.getTimeCreated());
            cloudResponse.put(CLOUD_FILE_CONTENT_DISPOSITION,
                    storedObj.getContentDisposition());
            cloudResponse
                    .put(CLOUD_FILE_CONTENT_LANGUAGE, storedObj.getContentLanguage());
            cloudResponse.put(CLOUD_FILE_CONTENT_TYPE, storedObj.getContentType());
            cloudResponse.put(CLOUD_FILE_STORAGE_CLASS, storedObj.getStorageClass());
            cloudResponse.put(CLOUD_FILE_MD5HASH, storedObj.getMd5Hash());
            cloudResponse.put(CLOUD_FILE_METADATA, storedObj.getMetadata());
            cloudResponse.put(CLOUD_FILE_SIZE, storedObj.getSize());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            logger.error("File upload failed", e);
        }

        return cloudResponse;

    }

    @Override
    public void downloadFile(LunaCollectionId lcId, String filePath,
                             boolean getMetadata, File outputFile) throws DataAccessException {
        try {
            //Requests object metadata(storage object resource)
            Storage.Objects.Get getObject =
                    storage.objects().get(cleanBucketName(lcId.toString()), filePath);

            // With getMetadata true, only the object resource is requested and outputFile is never
            // opened or written.
            if (getMetadata) {
                //Content of object won't be downloaded. Only Metadata will be downloaded
                StorageObject object = getObject.execute();
            } else {
                // The media content of the object is downloaded, sent to outputstream/file.
                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    // Turning off direct download makes the downloader fetch the media in chunked
                    // requests. try-with-resources closes the file even if the transfer fails.
                    getObject.getMediaHttpDownloader().setDirectDownloadEnabled(false);
                    getObject.executeMediaAndDownloadTo(out);
                }
            }
        } catch (IOException e) {
            logger.error("Downloading file " + filePath + " failed", e);
            // IOExceptions, including HTTP errors such as a missing object, are rethrown as
            // Spring's unchecked DataRetrievalFailureException.
            throw new DataRetrievalFailureException("Downloading file " + filePath + " failed", e);
        }

    }

    @Override
    public String getDownloadUrl(LunaCollectionId lcId, String filePath) {
        try {

            // The expiry is given in epoch seconds, counted from now. With the default of 3000000 ms,
            // the link lasts 50 minutes.
            long expiration = (System.currentTimeMillis() + downloadExpirationTime) / 1000;
            String bucketName = cleanBucketName(lcId.toString());

            // The string to sign uses the V2 signed-URL layout: the verb, an empty Content-MD5
            // line, an empty Content-Type line, the expiry in seconds, and the canonical resource
            // "/bucket/path". The URL must match these values exactly for the signature to verify.
            String signedParam =
                    signString("GET\n" + "\n" + "\n" + expiration + "\n" + "/" + bucketName + "/"
                            + filePath);

            // Construct URL
            String url =
                    (rootUrl == null ? "https://storage.googleapis.com/" : rootUrl) + bucketName + "/" + filePath
                            + "?GoogleAccessId=" + credential.getServiceAccountId() + "&Expires="
                            + expiration + "&Signature=" + URLEncoder.encode(signedParam, "UTF-8");
            logger.debug("*******\n" + url);

            return url;

        } catch (Exception e) {
            logger.error(" Error in download url ", e);
            return null;

        }
    }

    @Override
    public boolean deleteFile(LunaCollectionId lcId, String filePath) {
        try {
            // An IOException, including an HTTP error for an object that does not exist, makes the
            // method return false instead of throwing.
            Storage.Objects.Delete deleteObject =
                    storage.objects().delete(cleanBucketName(lcId.toString()), filePath);
            deleteObject.execute();
            return true;
        } catch (IOException e) {
            logger.error("Deleting file " + filePath + " from collection bucket "
                    + cleanBucketName(lcId.toString()) + " failed", e);
            return false;
        }
    }

    @Override
    public Map<Integer, Object> copyFile(LunaCollectionId srcLcId, String srcFilePath,
                                         LunaCollectionId destLcId, String destFilePath, Map<String, String> metadata, String checksum) {

        Map<Integer, Object> cloudResponse = null;

        try {

            // Create and set object notes, checksum and other properties into object
            StorageObject objectMetadata = new StorageObject().setName(destFilePath);
            objectMetadata.setMetadata(metadata).setCrc32c(checksum);

            // The copy runs on the server between the two collections' buckets. objectMetadata is
            // sent as the resource for the destination object, so the destination gets the given
            // metadata and CRC32C.
            Storage.Objects.Copy copyObject = storage.objects().copy(cleanBucketName(srcLcId.toString()),
                    srcFilePath, cleanBucketName(destLcId.toString()), destFilePath, objectMetadata);

            StorageObject storedObj = copyObject.execute();
            // The response map is filled the same way as in insertIntoBucket, and it stays null if
            // the copy fails.
            cloudResponse = new HashMap<Integer, Object>();
            cloudResponse.put(CLOUD_FILE_PATH, storedObj.getMediaLink());
            cloudResponse.put(CLOUD_FILE_CRC32C, storedObj.getCrc32c());
            cloudResponse.put(CLOUD_FILE_CREATION_TIME, storedObj.getTimeCreated());
            cloudResponse.put(CLOUD_FILE_CONTENT_DISPOSITION,
                    storedObj.getContentDisposition());
            cloudResponse
                    .put(CLOUD_FILE_CONTENT_LANGUAGE, storedObj.getContentLanguage());
            cloudResponse.put(CLOUD_FILE_CONTENT_TYPE, storedObj.getContentType());
            cloudResponse.put(CLOUD_FILE_STORAGE_CLASS, storedObj.getStorageClass());
            cloudResponse.put(CLOUD_FILE_MD5HASH, storedObj.getMd5Hash());
            cloudResponse.put(CLOUD_FILE_METADATA, storedObj.getMetadata());
            cloudResponse.put(CLOUD_FILE_SIZE, storedObj.getSize());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            logger.error("File upload failed", e);
        }

        return cloudResponse;

    }

    @Override
    public String getCheckSum(LunaCollectionId lcId, String filePath) throws IOException {
        // The checksum is computed from the local file at filePath, not from the stored object.
        return ExternalStorageUtil.generate64EncodedCrc32C(new File(filePath));
    }

    public boolean verifyCheckSum(LunaCollectionId lcId, String filePath) throws IOException {
        return false;
    }

    public void getBucketContent() {

    }

    /**
     * Signs with SHA256withRSA using the service account's private key from credential. The false
     * flag makes the base64 output a single line with no chunk breaks.
     */
    private String signString(String stringToSign) throws Exception {

        logger.error("String to sign =" + stringToSign);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(credential.getServiceAccountPrivateKey());
        signer.update(stringToSign.getBytes("UTF-8"));
        byte[] rawSignature = signer.sign();
        return new String(Base64.encodeBase64(rawSignature, false), "UTF-8");
    }

    // Lowercases the name and replaces "~" with "-".
    private String cleanBucketName(String inputBucketname) {

        // cleanString runs first, so spaces become "_" before lowercasing and before "~" is
        // replaced with "-".
        return cleanString(inputBucketname).toLowerCase().replaceAll("~", "-");

    }

    /**
     * replace the spaces with "_"
     */
    @Override
    public String cleanString(String input) {

        // The pattern matches only the plain space character; tabs and other whitespace are left
        // as they are.
        return input.replaceAll(" ", "_");
    }

    public String getKeyFilePath() {
        return keyFilePath;
    }

    public void setKeyFilePath(String keyFilePath) {
        this.keyFilePath = keyFilePath;
    }

    public long getDownloadExpirationTime() {
        return downloadExpirationTime;
    }

    /**
     * The value is in milliseconds; getDownloadUrl adds it to the current time and divides by
     * 1000.
     */
    public void setDownloadExpirationTime(long downloadExpirationTime) {
        this.downloadExpirationTime = downloadExpirationTime;
    }

    // Root URL of the Storage API, ending in "/" (e.g. a local stand-in); unset means Google's.
    private String rootUrl;
    /**
     * The value takes effect for API calls only if set before initialize builds the client, while
     * getDownloadUrl reads it on every call.
     */
    public void setRootUrl(String rootUrl) { this.rootUrl = rootUrl; }


}
