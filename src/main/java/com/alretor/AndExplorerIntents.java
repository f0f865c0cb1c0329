package com.alretor;

/**
 * This class defines Intent interface for Android explorer.
 *
 */
public class AndExplorerIntents {
    
    /**
    * Intent "Extra" string to specify custom string title.
    * Example of usage from a client application:
    * <pre>
    * Intent intent = new Intent();
    * intent.setType(AndExplorerIntents.MIME_TYPE_ANDEXPLORER_FILE);
    * intent.putExtra(AndExplorerIntents.EXTRA_TITLE_STRING, "Select download directory");
    * intent.setAction(android.content.Intent.ACTION_PICK);
    * startActivityForResult(intent, 0);
    * </pre>    
    */
	public static final String EXTRA_TITLE_STRING = "explorer_title";
    
    /**
    * Intent "Extra" string to specify filter string to restrict files/directories displayed in Android explorer GUI.
    * Example of usage from a client application:
    * <pre>
    * Intent intent = new Intent();
    * intent.setType(AndExplorerIntents.MIME_TYPE_ANDEXPLORER_FILE);
    * intent.putExtra(AndExplorerIntents.EXTRA_TITLE_STRING, "Select camera file");
    * intent.putExtra(AndExplorerIntents.EXTRA_FILTER_STRING, "jpg;jpeg;png;gif;3gp;3gpp;mpeg;mpg;avi;mov;mp4;m4v");
    * intent.setAction(android.content.Intent.ACTION_PICK);
    * startActivityForResult(intent, 0);
    * </pre>    
    */
    public static final String EXTRA_FILTER_STRING = "browser_filter_extension_whitelist";
    
    /**
    * Intent "MIME Type" string to run Android explorer from a client application.
    * Example of usage from a client application:
    * <pre>
    * Intent intent = new Intent();
    * intent.setType(AndExplorerIntents.MIME_TYPE_ANDEXPLORER_FILE);
    * intent.putExtra(AndExplorerIntents.EXTRA_TITLE_STRING, "Select PDF file");
    * intent.putExtra(AndExplorerIntents.EXTRA_FILTER_STRING, "pdf");
    * intent.setAction(android.content.Intent.ACTION_PICK);
    * startActivityForResult(intent, 0);
    * </pre>    
    */
    public static final String MIME_TYPE_ANDEXPLORER_FILE = "vnd.android.cursor.dir/alretor.andexplorer.file";
    
}
