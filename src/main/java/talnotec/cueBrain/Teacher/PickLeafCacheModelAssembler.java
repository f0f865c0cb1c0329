/*
 * Builds a pick model from the app's private files folder, listing only .cache files and arranging
 * them into virtual folders by the friendly path stored in each file's header. createModel reuses
 * the superclass folder scan with on-disk folders disabled, and the scan calls
 * processNewLeafReadyToBeAdded for each matching file. That hook reads the header, renames the
 * leaf, and then keeps it, drops it, or replaces it with a synthetic CacheFolder leaf for the next
 * path segment below the parent. The shared existingFriendlyFolders set adds each synthetic folder
 * only once per scan.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Creates a model from the cache folder.
 */
public class PickLeafCacheModelAssembler extends PickLeafFileModelAssembler {
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;

    /**
     * Source of cache headers; when it is null, readCacheHeader yields null and every .cache file
     * is dropped from the listing.
     */
    private ICacheHeaderReader m_cacheHeaderReader = null;
    
    /**
     * The implicit superclass constructor supplies the disk-based file iterator, and headers are
     * read from the real files.
     */
    public PickLeafCacheModelAssembler() {
        m_cacheHeaderReader = new CacheHeaderReader();
    }

    /**
     * This constructor allows the file iterator and cache header reader to be injected for unit testing.
     * @param fileIterator is the file iterator to use. It must not be null.
     * @param cacheHeaderReader is the cache header reader. If it is null, no cache headers are read.
     * @throws Exception when this constructor is used during a non-debug build.
     */
    public PickLeafCacheModelAssembler(IPickLeafFileIterator fileIterator, ICacheHeaderReader cacheHeaderReader) throws Exception {
        super(fileIterator);
        if (!BuildConfig.i_debug) {
            throw new Exception("PickLeafCacheAssembler unit testing constructor invoked during non-debug");
        }
        m_cacheHeaderReader = cacheHeaderReader;
    }

    /**
     * Returns null both when no reader is set and when the reader itself returns null; either way
     * the caller drops the leaf.
     */
    private CacheHeader readCacheHeader(Filename newLeafFullFilename) {
        CacheHeader cacheHeader = null;
        if (m_cacheHeaderReader != null) {
            cacheHeader = m_cacheHeaderReader.readCacheHeader(newLeafFullFilename);
        } 
        return cacheHeader;
    }
    
    @Override
    public PickLeafModel createModel(Context context, PickLeaf parentLeaf) {
        // Cache files live directly in the app's files folder, and the trailing slash marks it as
        // a folder path. On-disk subfolders are ignored because allowFolders is false, so any
        // folder structure comes only from header paths.
        Filename cacheFolderFullPath = new Filename(context.getFilesDir().toString() + "/");
        PickLeafModel model = createFileModelGeneric(context, parentLeaf, cacheFolderFullPath, ".cache", PickLeaf.Type.CacheFolder, false);
        
        if (model != null) {
            
            // The cache root shows its name as the friendly path, sub folders keep their own.
            
            if (parentLeaf.GetType() == PickLeaf.Type.FromCache) {
                // The model shows the parent's display name, such as the cache root label, instead
                // of the files-folder path that createFileModelGeneric set.
                model.setFriendlyPath(new Filename(parentLeaf.GetName()));
            } else {
                // For a synthetic subfolder this is the label-prefixed path built in
                // processNewLeafReadyToBeAdded. If it is null, the files-folder path stays.
                Filename friendlyPath = parentLeaf.getFriendlyPath();
                if (friendlyPath != null) {
                    model.setFriendlyPath(friendlyPath);
                }
            }
        }
        
        return model;
    }
    
    @Override
    protected PickLeaf processNewLeafReadyToBeAdded(Context context, PickLeaf newLeaf, Filename newLeafFullFilename, PickLeaf parentLeaf, 
            LinkedList<PickLeaf> leafList, HashSet<String> existingFriendlyFolders) {
        
        // Only .cache files with every argument present are examined; anything else passes through
        // unchanged. A file whose header cannot be read is dropped.
        if (context != null && newLeaf != null && newLeafFullFilename != null && parentLeaf != null &&
                leafList != null && newLeafFullFilename.GetExtension().equals("cache")) {

            CacheHeader cacheHeader = readCacheHeader(newLeafFullFilename);
            
            if (cacheHeader == null) {
                newLeaf = null;
            } else {
                // A missing or empty friendly name keeps the filename-based name.
                String friendlyName = cacheHeader.getFriendlyName();
                if (friendlyName != null && friendlyName.length() > 0) {
                    newLeaf.SetName(friendlyName);
                }

                Filename cacheHeaderFriendlyPath = cacheHeader.getFriendlyPath();
                Filename parentFriendlyPath = parentLeaf.getFriendlyPath();
                
                // If either path is missing, the leaf is kept as is, with no folder placement.
                if (cacheHeaderFriendlyPath != null && parentFriendlyPath != null) {
                    String parentFriendlyPathString = parentFriendlyPath.toString();

                    String fromCacheSlash = fromCacheSlash(context);

                    // Parent paths carry the cache label prefix and header paths do not, so
                    // stripping it makes them comparable. Example: parent path <label>/Spanish
                    // becomes Spanish.
                    if (parentFriendlyPathString.startsWith(fromCacheSlash)) {
                        parentFriendlyPathString = parentFriendlyPathString.substring(fromCacheSlash.length());
                    }

                    // A leaf that is not directly in the parent folder is shown as a fake cache folder instead.
                    if (!parentFriendlyPathString.equals(cacheHeaderFriendlyPath.toString())) {

                        String newLeafFullPathRemoveRootOnly = cacheHeaderFriendlyPath.toString();

                        // The header path must lie below the parent path, since the equal case was
                        // handled above. The added slash stops Span from matching Spanish/Verbs.
                        // At the cache root the parent string is empty and every path qualifies.
                        // Files outside the parent are dropped.
                        if (parentFriendlyPathString.length() == 0 || newLeafFullPathRemoveRootOnly.startsWith(parentFriendlyPathString + "/")) {    
                            // Example: parent Spanish and header Spanish/Verbs/Irregular give
                            // /Verbs/Irregular. The leading slash is removed to get
                            // Verbs/Irregular, the first segment Verbs is kept, and the folder
                            // path becomes Spanish/Verbs. With header Spanish/Verbs, no second
                            // slash remains, so the name is Verbs and the header path itself is
                            // the folder path.
                            String fakeFolderName = newLeafFullPathRemoveRootOnly.substring(parentFriendlyPathString.length());

                            int slashPosition = fakeFolderName.indexOf('/');
                            if (slashPosition != -1) {
                                if (slashPosition == 0) {
                                    fakeFolderName = fakeFolderName.substring(1);
                                    slashPosition = fakeFolderName.indexOf('/');
                                }
                            }

                            if (slashPosition != -1) {
                                fakeFolderName = fakeFolderName.substring(0, slashPosition);
                                String fakeFolderNameFull = parentFriendlyPathString;
                                if (fakeFolderNameFull.length() > 0) {
                                    fakeFolderNameFull += "/";
                                }
                                fakeFolderNameFull += fakeFolderName;
                                newLeafFullPathRemoveRootOnly = fakeFolderNameFull;
                            }                            

                            // In both branches below, the file leaf is replaced by a folder. Only
                            // the first file under a given segment creates that folder; later
                            // files for the same segment are simply dropped.
                            if (newLeafFullPathRemoveRootOnly.length() > 0) {
                                if (existingFriendlyFolders.contains(fakeFolderName)) {
                                    newLeaf = null;
                                } else {
                                    // The synthetic folder starts as a copy of the parent leaf. It
                                    // gets the label-prefixed path, the same form this hook strips
                                    // from parent paths. It also takes the header's language code,
                                    // so the Arabic support check in addLeafToListInSortedOrder
                                    // applies to it.
                                    PickLeaf fakeCacheFolderLeaf = new PickLeaf(parentLeaf);
                                    String fullPathWithRoot = fromCacheSlash + newLeafFullPathRemoveRootOnly;
                                    fakeCacheFolderLeaf.setFriendlyPath(fullPathWithRoot);
                                    fakeCacheFolderLeaf.SetType(PickLeaf.Type.CacheFolder);
                                    fakeCacheFolderLeaf.SetName(fakeFolderName);
                                    fakeCacheFolderLeaf.SetLanguageCode(cacheHeader.getLanguageCode());

                                    addLeafToListInSortedOrder(fakeCacheFolderLeaf, leafList);
                                    // Recorded by segment name only; the set lives for one scan.
                                    existingFriendlyFolders.add(fakeFolderName);

                                    newLeaf = null;
                                }
                            }
                        } else {
                            newLeaf = null;
                        }
                    }
                }
            }
        }
        
        return newLeaf;
    }
      
    /**
     * Prefix that marks a friendly path as inside the cache: the cache label string resource
     * followed by a slash.
     */
    public static String fromCacheSlash(Context context) {
        return context.getString(R.string.IDST_LOAD_CUE_CARDS_FROM_CACHE) + "/";
    }
}
