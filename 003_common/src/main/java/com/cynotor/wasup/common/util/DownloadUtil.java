/*
 * Fetches a URL into a directory, naming the file after the last segment of the URL path, and
 * returns the local path; any I/O failure is rethrown wrapped in WasupException.
 */
package com.cynotor.wasup.common.util;

import com.cynotor.wasup.common.exception.WasupException;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class DownloadUtil {

    /**
     * <pre>
     * 파일을 다운로드한다.
     * </pre>
     *
     * @param url
     * @param targetDir
     * @throws WasupException
     * @return 다운로드한 파일의 path
     */
    public static String download(String url, String targetDir) throws WasupException {
        String targetFile = null;
        try {
            // A malformed URL raises MalformedURLException, an IOException, so it is wrapped too.
            URL source = new URL(url);
            // getPath drops the query, so for .../y/file.tar.gz?v=1 the name is file.tar.gz.
            String fileName = FilenameUtils.getName(source.getPath());
            targetFile = FilenameUtils.separatorsToSystem(targetDir + File.separator + fileName);

            FileUtils.copyURLToFile(source, new File(targetFile));
        } catch (IOException e) {
            throw new WasupException(e);
        }

        return targetFile;
    }

    /**
     * Downloads a sample archive, then extracts it into the same directory.
     */
    public static void main(String[] args) throws WasupException {
        download("http://downloads.example/static/repository/engines/nginx/nginx-1.15.tar.gz", "/Users/sampleuser/Downloads/wasup/engines/temp");

        UnzipUtil.unzip("/Users/sampleuser/Downloads/wasup/engines/temp/nginx-1.15.tar.gz", "/Users/sampleuser/Downloads/wasup/engines/temp", false);
    }
}
