/*
 * A mutable holder for one book's server-side metadata. It is filled field by field through
 * setters and read back through the matching getters. No method validates or converts input, so
 * each field returns exactly the value last set.
 */
package app.bookshelf.ui;

public class ServerBookInfo {

    /**
     * There is no explicit constructor, so unset String fields stay null and unset numeric fields
     * stay 0.
     */
    private String author;
    private String title;
    private String fileName;
    private String filePath;
    /**
     * Kept as a long, while lastModified is a String; this class fixes no unit for either
     * timestamp.
     */
    private long createdAt;
    private long updatedAt;
    /**
     * An int, so sizes above Integer.MAX_VALUE, about 2 GB, cannot be held.
     */
    private int fileSize;
    /**
     * A raw integer; this class gives its values no meaning and never changes it except through
     * the setter.
     */
    private int downloadState;
    private String lastModified;
    private String coverUrl;
    private int version;


    public String getCoverUrl() {
        return coverUrl;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getVersion() {
        return version;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAuthor() {
        return author;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
