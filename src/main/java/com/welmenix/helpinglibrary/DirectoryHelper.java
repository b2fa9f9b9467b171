package com.welmenix.helpinglibrary;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class DirectoryHelper {

    private File appDir;

    /**
     * appFolder is taken relative to the external storage root. Only createDirectory mode 1 uses
     * it.
     */
    public DirectoryHelper(String appFolder){
        appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appFolder);
    }

    /**
     * Returns bare names in the order listFiles gives them. mode is never read. A missing or
     * unlistable directory yields an empty array.
     */
    public String[] getDirectoryFileNamesArray(File directory, int mode){
        File[] rawDirectoryFilesArray = directory.listFiles();
        if(rawDirectoryFilesArray == null) return new String[0];
        String[] directoryFilesArray = new String[rawDirectoryFilesArray.length];
        for(int i = 0; i < rawDirectoryFilesArray.length; i++){
            directoryFilesArray[i] = rawDirectoryFilesArray[i].getName();
        }
        return directoryFilesArray;
    }

    /**
     * Lists direct subfolders of path that contain fileName, without searching deeper. A missing
     * or unlistable path yields an empty list.
     */
    public ArrayList<String> folderContainingFileName(String fileName, String path){
        ArrayList<String> folderWithFile = new ArrayList<>();
        File dirForSearch = new File(path);
        if(dirForSearch.listFiles()!=null) {
            File[] tempDirList = dirForSearch.listFiles();
            for (File tempDir : tempDirList) {
                if (tempDir.isDirectory()) {
                    if (new File(tempDir + "/" + fileName).exists()) {
                        folderWithFile.add(tempDir.getName());
                    }
                }
            }
        }
        return folderWithFile;
    }

    /**
     * path is relative to the storage root. listFiles returns null when that is not a listable
     * directory.
     */
    public File[] getDirectoryFilesArray(String path, int mode){
        File directory = new File(absPath() + "/" + path);
        File[] directoryFilesArray = directory.listFiles();

        return directoryFilesArray;
    }

    public String absPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Children go first because File.delete only removes empty directories. A directory that
     * cannot be listed is only tried with delete.
     */
    private void recursiveDeleting(File file){
        if(file.isDirectory()){
          if(file.listFiles()==null || file.listFiles().length==0){
              file.delete();
          } else {
              File[] tempDir = file.listFiles();
              for (File fileToDelete: tempDir){
                  recursiveDeleting(fileToDelete);
              }
              file.delete();
          }
        } else {
            file.delete();
        }
    }

    /**
     * Empties path, which is relative to the storage root, but keeps the folder itself. A missing
     * or unlistable folder is left as it is.
     */
    public void deleteEverything(String path){
        File[] dirListing = getDirectoryFilesArray(path,0);
        if(dirListing == null) return;
        for(File curDirFile: dirListing) {
            recursiveDeleting(curDirFile);
        }
    }

    /**
     * Unlike the other methods, dir is used as given, with no storage root prepended.
     */
    public void deleteFiles(String dir, String[] files){
        for(String fileName: files) {
            File fileToDelete = new File(dir + "/" + fileName);
            recursiveDeleting(fileToDelete);

        }
    }

    /**
     * Mode 0 works under the storage root and mode 1 under appDir. Other modes do nothing, and
     * existing folders are left as they are.
     */
    public void createDirectory(String path, int mode){
        File dir;
        switch (mode){
            case 0:
                dir = new File(absPath() + "/" + path);
                if(!dir.exists()) dir.mkdirs();
                break;
            case 1:
                dir = new File(appDir + "/" + path);
                if(!dir.exists()) dir.mkdirs();
                break;
        }
    }
}
