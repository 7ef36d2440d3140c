// Stand-in for the platform's batch download request: files and folders to pack into one zip.
package kd.bos.fileservice;

public class BatchDownloadRequest {
    private final File[] files;
    private final Dir[] dirs;

    public BatchDownloadRequest(File[] files, Dir[] dirs) {
        this.files = files;
        this.dirs = dirs;
    }

    public File[] getFiles() {
        return files;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public static class File {
        private final String name;
        private String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static class Dir {
        private final String name;
        private final File[] files;
        private final Dir[] dirs;

        public Dir(String name, File[] files, Dir[] dirs) {
            this.name = name;
            this.files = files;
            this.dirs = dirs;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public Dir[] getDirs() {
            return dirs;
        }
    }
}
