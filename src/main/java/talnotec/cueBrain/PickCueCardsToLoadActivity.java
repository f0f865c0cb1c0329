/*
 * Lets the user browse folders of cue card sets from the web, a local cache or files, and opens a
 * chosen set in the quiz, editor or preview screens. Picking a folder starts a
 * PickLeafDiscoveryThread whose result comes back through m_discoveryDoneHandler and replaces the
 * adapter's model, while the model it replaces is pushed on m_modelStack so the back key can pop
 * it. Whenever a model is restored or popped, a second discovery thread refreshes it in the
 * background. As leaves are displayed, a service thread started on first use fetches per-user
 * stats that are written into the leaves and the visible cells. Pausing cancels all three threads
 * and saves the current model through the stack, and resuming restores it, while the back key at
 * the top level and the header's close button open a hidden app menu on a launcher view.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.AccuracyAgeUtility;
import talnotec.cueBrain.Teacher.CueStreamProperties;
import talnotec.cueBrain.Teacher.LoadKey;
import talnotec.cueBrain.Teacher.PickLeaf;
import talnotec.cueBrain.Teacher.PickLeafCacheModelAssembler;
import talnotec.cueBrain.Teacher.PickLeafDiscoveryThread;
import talnotec.cueBrain.Teacher.PickLeafModel;
import talnotec.cueBrain.Teacher.PickLeafModelFactory;
import talnotec.cueBrain.Teacher.PickLeafModelStack;
import talnotec.cueBrain.Teacher.PickLeafUserStatsRequest;
import talnotec.cueBrain.Teacher.PickLeafUserStatsServiceThread;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.OsUtility;
import talnotec.cueBrain.Utility.ServiceThread;
import talnotec.cueBrain.Utility.Splash;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Serves as the adapter's IPickLeafListener, receiving leaf clicks and display notices, and as the
 * click listener for the header's close button.
 */
public class PickCueCardsToLoadActivity extends BetterActivity implements IPickLeafListener, View.OnClickListener
{
    private final String TAG = this.getClass().getSimpleName();

    private final static Unused m_unused = null;

    private final static UnusedDebug m_unusedDebug = null;

    /**
     * Holds the models of folders left behind when drilling into a subfolder, popped by the back
     * key; it also saves the current model in general and per root leaf type so it can be brought
     * back later.
     */
    private PickLeafModelStack m_modelStack = null;

    /**
     * Builds the model stack and both cache request helpers once per instance; onDestroy tears the
     * helpers down and nulls them, and nothing rebuilds them.
     */
    public PickCueCardsToLoadActivity()
    {
        m_modelStack = new PickLeafModelStack(this);

        setupClearCacheRequest();
        setupCacheThisFolderRequest();
    }

    private void setupCacheThisFolderRequest()
    {
        // Unlike the clear cache request, this one is given no completion callback.
        m_cacheThisFolderRequest = new CacheThisFolderRequest(this, null);
    }

    private void setupClearCacheRequest()
    {
        // When clearing finishes, reopens the from-cache view through onCommandFromCache, which
        // restores a stored cache model or rediscovers it, unless the activity is already leaving.
        Runnable onDoneHandler = new Runnable() {
            public void run() {
                if (!isTransitioning())
                    onCommandFromCache();
            }
        };
        m_clearCacheRequest = new ClearCacheRequest(this, onDoneHandler);
    }

    /**
     * Both codes arrive at one handler: REQUEST_DONE means a fulfilled request can be popped, and
     * BORED is the code registered through setBoredHandler, which only triggers a check of the
     * progress indicator.
     */
    private static final int MESSAGE_USER_STATS_REQUEST_DONE = 1000;
    private static final int MESSAGE_USER_STATS_THREAD_BORED = 1001;
    /**
     * Built with the default Handler constructor, so it delivers on the looper of the thread that
     * constructs the activity; every message that arrives while isTransitioning() is true is
     * dropped.
     */
    private Handler m_userStatsRequestDoneHandler = new Handler() {
        public void handleMessage(Message message) {
            if (!isTransitioning()) {
                switch (message.what) {
                case MESSAGE_USER_STATS_REQUEST_DONE:
                    processUserStatsRequestDone();
                    break;

                case MESSAGE_USER_STATS_THREAD_BORED:
                    hideProgressIndicatorIfAppropriate();
                    break;
                }
            }
        }
    };

    /**
     * The initial discovery and the background refresh report through the same handler and are
     * told apart only by these codes.
     */
    private static final int MESSAGE_DISCOVERY_DONE = 2000;
    private static final int MESSAGE_DISCOVERY_REFRESH_DONE = 3000;
    /**
     * Only the initial discovery checks message.obj; a refresh result is read from
     * m_discoveryRefreshThread, which processDiscoveredRefreshModel checks for null.
     */
    private Handler m_discoveryDoneHandler = new Handler() {
        public void handleMessage(Message message) {
            if (!isTransitioning()) {
                switch( message.what )
                {
                case MESSAGE_DISCOVERY_DONE:
                    // A late message of an earlier, cancelled discovery is dropped.
                    if (message.obj != m_discoveryThread)
                        break;
                    // A newly discovered folder is shown from its first row, whereas a refresh
                    // leaves the scroll position alone.
                    processDiscoveredModel();
                    scrollToTheTop();
                    break;

                case MESSAGE_DISCOVERY_REFRESH_DONE:
                    processDiscoveredRefreshModel();
                    break;
                }
            }
        }
    };

    private CueFileListAdapter m_adapter = null;

    /**
     * Discovery for a folder the user opened; its result replaces the shown model and the old
     * model goes on the back stack.
     */
    private PickLeafDiscoveryThread m_discoveryThread = null;

    /**
     * Rediscovery of the folder already shown; its result only updates the current model, and it
     * is cancelled when an initial discovery completes or threads are killed.
     */
    private PickLeafDiscoveryThread m_discoveryRefreshThread = null;

    /**
     * Created on the first stats request and reused; its settings are read from preferences only
     * at creation, so later preference changes take effect only after killThreads lets it be
     * rebuilt.
     */
    private PickLeafUserStatsServiceThread m_userStatsServiceThread = null;

    private ClearCacheRequest m_clearCacheRequest = null;

    private CacheThisFolderRequest m_cacheThisFolderRequest = null;

    /**
     * Starts as the activity itself and is nulled in onDestroy.
     */
    private Context m_context = this;

    private ListView m_listView = null;

    private TextView m_listHeaderStatic = null;

    /**
     * Whether loads, leaderboards and quiz history use the inverted set; toggled from the leaf
     * menu and reset to false by every long click on a card set.
     */
    private boolean m_invert = false;

    /**
     * Set just before the launcher view's menu opens, so the next onCreateContextMenu builds the
     * hidden menu instead of the leaf menu; it is cleared right after that menu is built.
     */
    private boolean m_showSecretContextMenuNextTime = false;

    private View m_secretContextMenuLauncher = null;

    /**
     * Found in onCreateOptionsMenu; onPrepareOptionsMenu changes the visibility of the two cache
     * buttons each time the menu opens.
     */
    private MenuItem m_fromCacheMenuButton = null;
    private MenuItem m_fromWebMenuButton = null;
    private MenuItem m_fromFileMenuButton = null;
    private MenuItem m_clearCacheMenuButton = null;
    private MenuItem m_cacheThisFolderMenuButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the window rejects the
        // request.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The status text, list and header are set up on the inflated panel first;
        // bindSecretContextMenu comes after setContentView because it looks its view up through
        // the activity's window.
        ViewGroup mainPanel = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.pick_leaf_layout, null);
        updateStatusBar(mainPanel);
        createList(mainPanel);
        setContentView(mainPanel);
        bindSecretContextMenu();
        CueBrain.updateAdViewVisibility(this);
    }

    /**
     * Fails fast with a NullPointerException when a layout lacks a view this screen relies on.
     */
    private void checkView(View view)
    {
        if (view == null)
            throw new NullPointerException();
    }

    private void bindSecretContextMenu()
    {
        m_secretContextMenuLauncher = findViewById(R.id.VIEW_SECRET_CONTEXT_MENU_LAUNCHER);
        checkView(m_secretContextMenuLauncher);
        registerForContextMenu(m_secretContextMenuLauncher);
    }

    private void checkMenuItem(MenuItem item)
    {
        if (item == null)
            throw new NullPointerException();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are inflated and looked up only when the base class agrees to show the menu, and
        // each required item must exist or checkMenuItem throws.
        boolean showIt = super.onCreateOptionsMenu(menu);

        if (showIt) {
            getMenuInflater().inflate(R.menu.load_menu, menu);

            m_fromCacheMenuButton = menu.findItem(R.id.BUT_FROM_CACHE);
            checkMenuItem(m_fromCacheMenuButton);

            m_fromWebMenuButton = menu.findItem(R.id.BUT_FROM_WEB);
            checkMenuItem(m_fromWebMenuButton);

            m_fromFileMenuButton = menu.findItem(R.id.BUT_FROM_FILE);
            checkMenuItem(m_fromFileMenuButton);

            m_clearCacheMenuButton = menu.findItem(R.id.BUT_CLEAR_CACHE);
            checkMenuItem(m_clearCacheMenuButton);

            m_cacheThisFolderMenuButton = menu.findItem(R.id.BUT_CACHE_THIS_FOLDER);
            checkMenuItem(m_cacheThisFolderMenuButton);

            // Only debug or beta builds make the load test item visible here.
            if (BuildConfig.i_debug || BuildConfig.i_beta)
                menu.findItem(R.id.BUT_DEBUG_LOAD_TEST).setVisible(true);
        }

        return showIt;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showIt = super.onPrepareOptionsMenu(menu);

        if (showIt) {
            // The window counts as being in the cache tree when its friendly path starts with the
            // same text as the from-cache label; a null path counts as not in the cache.
            String friendlyPath = getFriendlyPathString();
            boolean fromCache = false;
            if (friendlyPath != null) {
                String fromCacheString = m_context.getString(R.string.IDST_LOAD_CUE_CARDS_FROM_CACHE);
                if (friendlyPath.startsWith(fromCacheString))
                    fromCache = true;
            }

            if (m_clearCacheMenuButton != null)
                m_clearCacheMenuButton.setVisible(fromCache);

            // Cache this folder is shown only when at least one listed leaf can be cached.
            if (m_cacheThisFolderMenuButton != null) {
                boolean does = doesModelHaveAnyLeavesToCache();
                m_cacheThisFolderMenuButton.setVisible(does);
            }
        }

        return showIt;
    }

    /**
     * Scans the leaves in order and returns true at the first one the cache request accepts; no
     * adapter, no model or zero leaves give false, and null leaves are skipped.
     */
    private boolean doesModelHaveAnyLeavesToCache()
    {
        boolean does = false;

        if (m_adapter != null) {
            PickLeafModel model = m_adapter.getModel();

            if (model != null) {
                int pickLeafCount = model.getCount();

                for (int leafIndex = 0; leafIndex < pickLeafCount; ++leafIndex) {
                    PickLeaf leaf = model.getLeaf(leafIndex);
                    if (leaf != null && m_cacheThisFolderRequest.canLeafBeCached(leaf))
                        return true;
                }
            }
        }

        return does;
    }

    private void updateStatusBar(ViewGroup mainPanel)
    {
        TextView statusBar = (TextView)mainPanel.findViewById(R.id.STATIC_STATUSBAR);
        if (statusBar != null) {
            statusBar.setText(m_context.getString(R.string.IDST_TIP_LONG_PRESS_ITEM_FOR_MORE_OPTIONS));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // After the base class finishes, cancels the worker threads, destroys both cache helpers
        // and drops the references the activity holds.
        killThreads();

        m_clearCacheRequest.onDestroy();
        m_clearCacheRequest = null;

        m_cacheThisFolderRequest.onDestroy();
        m_cacheThisFolderRequest = null;

        m_context = null;

        m_adapter = null;
        m_modelStack = null;
        m_discoveryDoneHandler = null;
        m_listHeaderStatic = null;
        m_modelStack = null;
    }

    public void onPause() {
        super.onPause();
        // Threads are cancelled on every pause; the current model is saved so that onResume can
        // bring it back and start a fresh refresh.
        killThreads();
        storeState();
    }

    private void storeState()
    {
        PickLeafModel model = m_adapter.getModel();
        // The general saved state that restoreState(PickLeaf.Type.None) reads back in onResume.
        m_modelStack.storeState(model);
    }

    private void storeStateByRootLeafType()
    {
        PickLeafModel model = m_adapter.getModel();
        // Saves the model under its root leaf type, which restoreState later asks for when the
        // From Web, From File or From Cache command runs.
        m_modelStack.storeStateByRootLeafType(model);
    }

    public void onResume() {
        super.onResume();
        // Type None asks for the state written by storeState; when there is none, the list keeps
        // the model built in onCreate.
        restoreState(PickLeaf.Type.None);
        updateWindowTitle();
    }

    private boolean restoreState(PickLeaf.Type rootType)
    {
        // Returns false when the stack has nothing for rootType, letting the From commands fall
        // back to a fresh discovery; on success the model is shown at the saved row and refreshed
        // in the background.
        boolean gotSomething = false;

        PickLeafModel model = m_modelStack.restoreStateByRootLeafType(rootType);
        if (model != null) {
            m_adapter.setModel(model);
            restoreScrollPosIfAppropriate();
            startRefreshDiscovery();
            updateWindowTitle();
            gotSomething = true;
        }

        return gotSomething;
    }

    private void scrollToTheTop()
    {
        if (m_listView != null) {
            // Posted so the selection is applied after the list takes in the new model; the
            // runnable rechecks the list and the transition state because it runs later.
            Runnable after = new Runnable() {
                public void run() {
                    if (!isTransitioning() && m_listView != null)
                        m_listView.setSelection(0);
                }
            };
            m_listView.post(after);
        }
    }

    private void updateListHeader()
    {
        // The header text comes from the intent's "title" extra when present and otherwise from
        // the default load title; a header that is not visible is left untouched.
        if (m_listHeaderStatic != null && m_listHeaderStatic.getVisibility() == View.VISIBLE) {
            String bundleTitle = null;

            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                    bundleTitle = bundle.getString("title");
            }

            String s = bundleTitle != null ? bundleTitle : getString(R.string.IDST_LOAD_TITLE);
            m_listHeaderStatic.setText(s);
        }
    }

    private String getFriendlyPathString()
    {
        String friendlyPathString = null;

        if (m_adapter != null) {
            Filename friendlyPath = m_adapter.getCurrentFriendlyPath();
            if (friendlyPath != null)
                friendlyPathString = friendlyPath.toString();
        }

        return friendlyPathString;
    }

    protected void updateWindowTitle()
    {
        String friendlyPathString = getFriendlyPathString();

        // A missing or empty friendly path falls back to the app's long name.
        if (StringEx.IsEmpty(friendlyPathString))
            friendlyPathString = getString(R.string.IDST_LONG_APP_NAME);

        setWindowTitle( friendlyPathString, m_listView );
    }

    private void createList(ViewGroup mainPanel)
    {
        m_listView = (ListView)mainPanel.findViewById(R.id.LIST_PICK_LEAF);
        m_listView.setItemsCanFocus(true);
        // createListHeader runs before bindListViewToAdapter; older ListView versions reject
        // addHeaderView once an adapter has been set.
        createListHeader();
        bindListViewToAdapter();
        // Long presses on rows then open the leaf context menu built in onCreateContextMenu.
        registerForContextMenu(m_listView);
    }

    private void createListHeader()
    {
        View header = LayoutInflater.from(this).inflate(R.layout.title_header_ad, null);
        m_listHeaderStatic = (TextView)header.findViewById(R.id.STATIC_TITLE);

        // The header's close button goes through onClick to onCommandClose, which opens the hidden
        // menu rather than leaving.
        View closeButton = header.findViewById(R.id.BUT_CLOSE);
        if (closeButton != null)
            closeButton.setOnClickListener(this);

        updateListHeader();

        m_listView.addHeaderView(header);
    }

    private void bindListViewToAdapter()
    {
        // Starts with the model the factory builds for a null leaf, until a restored or discovered
        // model takes its place.
        PickLeafModel model = (new PickLeafModelFactory()).create(this, null);
        m_adapter = new CueFileListAdapter(this, m_listView, model, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // A menu requested by showSecretContextMenu gets the hidden menu; every other request gets
        // the leaf menu for the pressed row.
        if (m_showSecretContextMenuNextTime) {
            onCreateSecretContextMenu(menu, view, menuInfo);
            m_showSecretContextMenuNextTime = false;
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.pick_cue_cards_context_menu, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The menu position counts header rows, so the header count is subtracted; with one
            // header, the first leaf at position 1 becomes index 0.
            int itemIndex = info.position - m_listView.getHeaderViewsCount();

            PickLeaf leaf = m_adapter.getLeafByIndex(itemIndex);

            boolean loadMoreVisible = shouldLoadMoreButtonBeVisibleInContextMenu(leaf);

            MenuItem loadMoreMenuButton = menu.findItem(R.id.BUT_LOAD_MORE);
            if (loadMoreMenuButton != null)
                loadMoreMenuButton.setVisible(loadMoreVisible);

            // Leaderboard is offered for leaves that support one, or for any leaf while the shown
            // folder's parent leaf is a cache folder.
            boolean leaderboardVisible = false;
            if (leaf != null) {
                String title = leaf.GetName();
                menu.setHeaderTitle(title);

                if (leaf.canHaveLeaderboard()) {
                    leaderboardVisible = true;
                } else {
                    PickLeaf parentLeaf = getCurrentModelParentLeaf();
                    if (parentLeaf != null && parentLeaf.GetType() == PickLeaf.Type.CacheFolder)
                        leaderboardVisible = true;
                }
            }

            MenuItem leaderboardMenuButton = menu.findItem(R.id.BUT_LEADERBOARD);
            if (leaderboardMenuButton != null)
                leaderboardMenuButton.setVisible(leaderboardVisible);

            boolean quizHistoryVisible = false;
            // Quiz history also needs an active user: an active_user_id of 0, the default, hides
            // it.
            if (leaderboardVisible) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                int userId = prefs.getInt("active_user_id", 0);
                if (userId != 0)
                    quizHistoryVisible = true;
            }

            MenuItem quizHistoryMenuButton = menu.findItem(R.id.BUT_QUIZ_HISTORY);
            if (quizHistoryMenuButton != null)
                quizHistoryMenuButton.setVisible(quizHistoryVisible);

            MenuItem invertMenuButton = menu.findItem(R.id.BUT_INVERT);
            if (invertMenuButton != null)
                invertMenuButton.setChecked(m_invert);
        }
    }

    /**
     * Builds the app-level menu opened on the launcher view: the header shows the app name and
     * icon, and the exit item gets the app name in its title.
     */
    private void onCreateSecretContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        getMenuInflater().inflate(R.menu.pick_cue_cards_secret_context_menu, menu);

        MenuItem exitButton = menu.findItem(R.id.BUT_EXIT);
        if (exitButton != null) {
            String formatter = m_context.getString(R.string.IDST_MENUITEM_EXIT_APP_XAPPNAME);
            String arg = m_context.getString(R.string.IDST_APP_NAME);
            String title = StringEx.format(formatter, arg);
            exitButton.setTitle(title);
        }

        String title = m_context.getString(R.string.IDST_APP_NAME);
        menu.setHeaderTitle(title);

        menu.setHeaderIcon(R.drawable.icon);

        MenuItem returnToQuizMenuButton = menu.findItem(R.id.BUT_RETURN_TO_QUIZ);
        if (returnToQuizMenuButton != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean hasSomeCues = false;
            {
                // Return to quiz is offered only when the stored list of already loaded load keys
                // is not empty.
                String loadKeys = prefs.getString("already_loaded_load_keys", "");
                if (loadKeys != null && loadKeys.length() > 0)
                    hasSomeCues = true;
            }
            returnToQuizMenuButton.setVisible(hasSomeCues);
        }
    }

    private boolean shouldLoadMoreButtonBeVisibleInContextMenu(PickLeaf leaf)
    {
        boolean visible = false;

        // Locked leaves, leaves without a load key and an empty loaded list all give false, so the
        // item is shown only when something is loaded and this leaf's key is not yet among it.
        if (leaf != null && !leaf.IsLocked()) {
            String leafLoadKey = leaf.getLoadKeyString();
            if (leafLoadKey != null && leafLoadKey.length() > 0) {
                // The invert prefix is stripped first, so both the plain and the inverted form of
                // a key are checked.
                leafLoadKey = LoadKey.getLoadKeyStringWithoutInvertPrefix(leafLoadKey);
                String loadKeys = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("already_loaded_load_keys", "");
                if (loadKeys != null && loadKeys.length() != 0) {
                    // Wrapping the list in commas matches whole keys: with "abc,-def" stored, key
                    // "def" matches ",-def," and hides the item, while key "de" matches nothing
                    // and shows it.
                    loadKeys = "," + loadKeys + ",";
                    if (!loadKeys.contains("," + leafLoadKey + ",") && !loadKeys.contains(",-" + leafLoadKey + ","))
                        visible = true;
                }
            }
        }

        return visible;
    }

    public boolean onSecretContextItemSelected(MenuItem item)
    {
        // Dispatches through onClickButton, so only ids handled there are swallowed and all others
        // go to the base class.
        boolean swallowed = true;

        int id = item.getItemId();
        if (!onClickButton(id)) {
            swallowed = super.onContextItemSelected(item);
        }

        return swallowed;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean swallowed = true;

        // The row id in the menu info is used as the leaf index, and -1 when the item carries no
        // menu info, as with items from the hidden menu, which never use the leaf.
        int leafIndex = -1;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (info != null)
            leafIndex = (int)(info.id);

        PickLeaf leaf = m_adapter.getLeafByIndex(leafIndex);

        int id = item.getItemId();
        switch (id) {
        case R.id.BUT_RETURN_TO_QUIZ:
            onCommandReturnToQuiz();
            break;

        case R.id.BUT_EXIT:
            onCommandExit();
            break;

        case R.id.BUT_LOAD:
            onCommandLeafLoad(leaf);
            break;

        case R.id.BUT_INVERT:
            onCommandInvert(info);
            break;

        case R.id.BUT_QUIZ_HISTORY:
            onCommandQuizHistory(leaf);
            break;

        case R.id.BUT_LEADERBOARD:
            onCommandLeaderboard(leaf);
            break;

        case R.id.BUT_LOAD_MORE:
            onCommandLeafLoadMore(leaf);
            break;

        case R.id.BUT_CANCEL:
            onCommandCancel();
            break;

        default:
            swallowed = super.onContextItemSelected(item);
            break;
        }

        return swallowed;
    }

    private void onCommandCancel()
    {
        try {
            // Closes the open context menu; any exception is handed to
            // DialogUtility.showExceptionDialogIfDebug instead of propagating.
            if (m_secretContextMenuLauncher != null)
                closeContextMenu();
        } catch (Exception e) {
            DialogUtility.showExceptionDialogIfDebug(m_context, e);
        }
    }

    private void onCommandInvert(final AdapterView.AdapterContextMenuInfo info)
    {
        // The flag is read by the load, load more, leaderboard and quiz history commands.
        m_invert = !m_invert;

        // Reopens the leaf menu after this selection returns, so the new check state of the invert
        // toggle is shown. It is reopened for the pressed row: opening it on the list itself would
        // give the menu of the row at the list's top.
        Runnable after = new Runnable() {
            public void run() {
                if (!isTransitioning() && m_listView != null)
                    m_listView.showContextMenuForChild(info.targetView);
            }
        };
        m_listView.post(after);
    }

    private void onCommandLeaderboard(PickLeaf leaf)
    {
        onLeaderboardEx(leaf, m_invert);
    }

    private void onLeaderboardEx(PickLeaf leaf, boolean inverted)
    {
        // Opens the leaderboard for the leaf's load key, in its inverted form when asked.
        Intent intent = new Intent(this, LeaderboardActivity.class);
        assembleIntentLoadKeyInfo(intent, leaf, inverted);
        startActivity(intent);
    }

    /**
     * The leaf is dereferenced without a check, so callers must pass a non-null leaf. The load key
     * is the file name without its extension, prefixed with "-" when inverted, and the friendly
     * name gets a "!" prefix, so "verbs" and "Verbs" become "-verbs" and "!Verbs"; without a path
     * file name only the friendly name is added.
     */
    private void assembleIntentLoadKeyInfo(Intent intent, PickLeaf leaf, boolean inverted)
    {
        Filename fullPathFilename = leaf.GetFullPathFilename();
        if (fullPathFilename != null) {
            String loadKey = fullPathFilename.GetNameWithoutExtension();
            if (inverted)
                loadKey = "-" + loadKey;
            intent.putExtra("loadKey", loadKey);
        }

        String friendlyLoadKey = leaf.GetName();
        if (inverted)
            friendlyLoadKey = "!" + friendlyLoadKey;
        intent.putExtra("loadKeyFriendlyName", friendlyLoadKey);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base class gets the item first; only items it leaves unhandled reach onClickButton.
        boolean swallowed = super.onOptionsItemSelected(item);

        if (!swallowed && onClickButton(item.getItemId()) )
            swallowed = true;

        return swallowed;
    }

    private void onCommandLeafLoad(PickLeaf leaf)
    {
        CueStreamProperties properties = new CueStreamProperties();
        properties.m_loadInverted = m_invert;
        onLeafLoadEx(leaf, properties);
    }

    private void onCommandLeafLoadMore(PickLeaf leaf)
    {
        CueStreamProperties properties = new CueStreamProperties();
        // Load more differs from load only in setting m_more; both carry the current invert flag.
        properties.m_more = true;
        properties.m_loadInverted = m_invert;
        onLeafLoadEx(leaf, properties);
    }

    private void onLeafLoadEx(PickLeaf leaf, CueStreamProperties properties)
    {
        if (leaf != null) {
            PickLeaf.Type type = leaf.GetType();
            Filename fullFilename = leaf.GetFullPathFilename();
            // A null leaf or a leaf without a full path file name cannot be opened, and the call
            // then does nothing.
            if (fullFilename != null) {
                Uri uri = Uri.parse(leaf.GetFullPathFilename().toString());

                boolean finishMe = false;

                Intent intent = null;

                // Plain card sets open the editor with "virgin" set when the leaf asks to be
                // reviewed first, and the quiz otherwise; both paths finish this activity after
                // starting the next.
                if (type == PickLeaf.Type.CueCards) {
                    if (leaf.shouldReviewFirstWhenLoaded()) {
                        intent = new Intent(this, LearnEditActivity.class);
                        intent.putExtra("virgin", true);
                        finishMe = true;
                    } else {
                        intent = new Intent(this, QuizActivity.class);
                        finishMe = true;
                    }
                } else if (type == PickLeaf.Type.CueCardsFacelocked) {
                    FaceUnlockRequest request = new FaceUnlockRequest(this);
                    // Face-locked sets go to the preview only when the unlock reports
                    // SomethingElseFailed; any other result leaves intent null, so nothing is
                    // started here.
                    FaceUnlockRequest.Result result = request.initiateFaceUnlock();
                    if (result == FaceUnlockRequest.Result.SomethingElseFailed)
                        intent = new Intent(this, LitePreviewActivity.class);
                } else {
                    // Every other type, such as locked sets, opens the preview and keeps this
                    // activity alive.
                    intent = new Intent(this, LitePreviewActivity.class);
                }

                if (intent != null)
                    intent.setData(uri);

                if (intent != null) {
                    Bundle bundle = new Bundle();
                    if (properties == null)
                        properties = new CueStreamProperties();
                    // The leaf adds its own fields on top of the flags the caller set, and
                    // everything is written into one bundle on the intent.
                    leaf.assembleCueStreamProperties(properties);
                    properties.writeToBundle(bundle);
                    intent.putExtras(bundle);

                    setProgressBarIndeterminateVisibility(false);

                    // Saves the model under its root type before leaving, so returning through a
                    // From command can reopen the same folder.
                    storeStateByRootLeafType();

                    startActivity(intent);

                    if (finishMe)
                        finish();
                }
            }
        }
    }

    /**
     * Returns whether the click is consumed; only a long click on a card set returns false, and
     * type None does nothing but still returns true.
     */
    public boolean onLeafClicked(PickLeaf leaf, int index, boolean longClick)
    {
        boolean consumed = true;

        if (leaf != null && m_adapter != null) {
            PickLeaf.Type type = leaf.GetType();

            switch (type) {
            case None:
                break;

            case CueCardsFacelocked:
            case CueCardsLocked:
            case CueCards:
                {
                    // The clicked index is saved for restoreScrollPosIfAppropriate; the -1 passed
                    // by the example and test commands is stored as it is and later ignored there.
                    storeScrollPosIfAppropriate(index);

                    if (longClick) {
                        consumed = false;
                        // Clears invert so the leaf menu that follows shows the toggle unchecked.
                        m_invert = false;
                    } else {
                        // Card set leaves load directly, so a single click never opens a
                        // discovery.
                        onCommandLeafLoad(leaf);
                    }
                }
                break;

            default:
                {
                    // A newer folder click supersedes any discovery still running, and that
                    // thread's late done message no longer matches m_discoveryThread.
                    if (m_discoveryThread != null)
                        m_discoveryThread.cancel();

                    PickLeaf alternativeLeaf = null;

                    { // assemble alternative pick leaf (if applicable)
                        Filename filename = leaf.GetFullPathFilename();
                        // Only web folders get a cache leaf as a fallback, which
                        // processDiscoveredModelFail can offer if the web discovery fails.
                        if (filename != null && filename.IsHttpUrl()) {
                            alternativeLeaf = createCachePickLeaf();
                        }
                    }

                    // The active user id, 0 when nobody is signed in, is passed on to discovery.
                    int userId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("active_user_id", 0);

                    m_discoveryThread = new PickLeafDiscoveryThread(m_context, userId, m_discoveryDoneHandler, MESSAGE_DISCOVERY_DONE, leaf, alternativeLeaf);
                    m_discoveryThread.start();

                    showProgressIndicator();
                }
                break;
            }
        }

        return consumed;
    }

    private void storeScrollPosIfAppropriate(int index)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pick_leaf_list_scroll_pos", index);
        // commit writes the preference synchronously, so the row is on disk before a load moves to
        // another activity.
        editor.commit();
    }

    private void restoreScrollPosIfAppropriate()
    {
        if (m_listView != null) {
            int index = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("pick_leaf_list_scroll_pos", -1);

            // Both the default -1 and 0 are skipped, because 0 is already the top. The stored
            // leaf index is turned into a list position, which counts the header rows first.
            // Indexes past the current row count are ignored too.
            int position = index + m_listView.getHeaderViewsCount();
            if ((index > 0) && (position < m_listView.getCount()))
                m_listView.setSelection(position);
        }
    }

    private void startRefreshDiscovery()
    {
        // Replaces any refresh still running; nothing starts when the shown model has no parent
        // leaf.
        if (m_discoveryRefreshThread != null)
            m_discoveryRefreshThread.cancel();

        PickLeaf currentLeaf = getCurrentModelParentLeaf();
        if (currentLeaf != null) {
            int userId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("active_user_id", 0);

            // No alternative is given, so a failed refresh offers no fallback and just keeps the
            // current list.
            PickLeaf alternativeLeaf = null;

            m_discoveryRefreshThread = new PickLeafDiscoveryThread(m_context, userId, m_discoveryDoneHandler, MESSAGE_DISCOVERY_REFRESH_DONE, currentLeaf, alternativeLeaf);
            m_discoveryRefreshThread.start();

            showProgressIndicator();
        }
    }

    private PickLeaf getCurrentModelParentLeaf()
    {
        PickLeaf currentLeaf = null;
        if (m_adapter != null) {
            PickLeafModel model = m_adapter.getModel();
            if (model != null)
                currentLeaf = model.getParentLeaf();
        }

        return currentLeaf;
    }

    private void processDiscoveredModel()
    {
        // Ignored once the thread has been cleared or the activity is leaving, but the progress
        // indicator is still rechecked at the end.
        if (m_discoveryThread != null && !isTransitioning()) {
            PickLeafModel model = m_discoveryThread.getDiscoveredModel();
            if (model == null) {
                processDiscoveredModelFail();
            } else {
                boolean processed = false;

                // A model that asks for the purchase dialog shows only that dialog and leaves the
                // list as it was.
                if (model.shouldJustShowPurchaseDialog()) {
                    PurchaseMeDialog dialog = new PurchaseMeDialog(this);
                    dialog.Show();
                    processed = true;
                }

                if (!processed) {
                    // A refresh result for the old folder must not land on the new one, so the
                    // refresh is cancelled first.
                    if (m_discoveryRefreshThread != null) {
                        m_discoveryRefreshThread.cancel();
                        m_discoveryRefreshThread = null;
                    }

                    PickLeafModel previousModel = m_adapter.setModel(model);

                    PickLeaf parentLeaf = model.getParentLeaf();
                    if (parentLeaf != null) {
                        // Opening a root source (web, cache, file) empties the back stack and
                        // pushes nothing, so back from a root never returns into another source's
                        // tree.
                        switch (parentLeaf.GetType()) {
                        case FromWeb:
                        case FromCache:
                        case FromFile:
                            // limit top-level menu nesting to 1 level.
                            m_modelStack.clear();
                            previousModel = null;
                            break;

                        default:
                            break;
                        }
                    }

                    // Otherwise the model setModel handed back is pushed, and the back key in
                    // onKeyDown pops it.
                    if (previousModel != null)
                        m_modelStack.add(previousModel);

                    storeState();
                }
            }

            updateWindowTitle();

            // Clearing the thread lets hideProgressIndicatorIfAppropriate hide the indicator, and
            // any later message from it fails the handler's match.
            m_discoveryThread = null;
        }

        hideProgressIndicatorIfAppropriate();
    }

    /**
     * Runs while m_discoveryThread is still set, since the failed leaf and its alternative are
     * read from it.
     */
    private void processDiscoveredModelFail()
    {
        if (!isTransitioning()) {
            PickLeaf leaf = m_discoveryThread.getLeaf();
            if (leaf != null) {
                if (BuildConfig.i_log)
                    Log.e(TAG, "Could not create leaf model for: " + leaf.toString());
            } else {
                if (BuildConfig.i_log)
                    Log.e(TAG, "Could not create leaf model for null leaf");
            }

            String message = CueBrain.getCantConnectPleaseCheckInternetConnectionMessage(m_context);

            boolean showSimpleError = true;

            PickLeaf alternativeLeaf = m_discoveryThread.getAlternativeLeaf();
            // The yes/cancel dialog is used only for a web folder that was given an alternative
            // leaf; every other failure gets the plain connection error.
            if (leaf != null && alternativeLeaf != null) {
                Filename filename = leaf.GetFullPathFilename();
                if (filename != null && filename.IsHttpUrl()) {
                    showSimpleError = false;
                }
            }

            if (showSimpleError) {
                DialogUtility.ShowErrorDialog(this, null, message);
            } else { // user tried to load web folder. offer loading from cache or the example.
                PickLeafModel alternativeModel = m_discoveryThread.getDiscoveredAlternativeModel();

                message += "\n\n";

                // Final so the button listener can read it; the cache is offered only if the
                // alternative discovery produced a populated model, and the bundled example
                // otherwise.
                final boolean loadCache = alternativeModel != null && alternativeModel.isPopulated();

                if (loadCache) {
                    message += m_context.getString(R.string.IDST_SWITCH_TO_CACHE_QUESTION);
                } else {
                    message += m_context.getString(R.string.IDST_TRY_EXAMPLE_QUESTION);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.IDST_ERROR_DIALOG_TITLE);

                builder.setMessage(message);

                // Yes opens the cache or loads the example; cancel just closes the dialog.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (loadCache) {
                            onCommandFromCache();
                        } else {
                            onCommandLoadExample();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null);

                builder.create().show();
            }
        }
    }

    private void processDiscoveredRefreshModel()
    {
        if (m_discoveryRefreshThread != null && !isTransitioning()) {
            PickLeafModel model = m_discoveryRefreshThread.getDiscoveredModel();
            // A missing model, or one that only asks for the purchase dialog, is ignored;
            // otherwise setModelKeepUserStats is used instead of setModel, and the result is
            // saved.
            if (model != null && !model.shouldJustShowPurchaseDialog()) {
                m_adapter.setModelKeepUserStats(model);
                storeState();
            }

            updateWindowTitle();
            m_discoveryRefreshThread = null;
        }

        hideProgressIndicatorIfAppropriate();
    }

    private void showProgressIndicator()
    {
        // Shows both the determinate and the indeterminate bars of the title area.
        setProgressBarVisibility(true);
        setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgressIndicatorIfAppropriate()
    {
        // Hidden only when no discovery or refresh is running and the stats thread is absent or
        // bored; otherwise the indicator stays until the last worker finishes.
        if (m_discoveryThread == null &&
            m_discoveryRefreshThread == null &&
            (m_userStatsServiceThread == null || m_userStatsServiceThread.isBored()))
        {
            setProgressBarVisibility(false);
            setProgressBarIndeterminateVisibility(false);
        }
    }

    public void onClick(View v) {
        onClickButton(v.getId());
    }

    /**
     * Shared by view clicks, options items and the hidden menu; returns false for ids it does not
     * handle so callers can fall back to the base class.
     */
    private boolean onClickButton(int id)
    {
        boolean swallowed = true;

        switch (id) {
        case R.id.BUT_CLOSE:
            onCommandClose();
            break;

        case R.id.BUT_OPTIONS:
            onCommandOptions();
            break;

        case R.id.BUT_CREATE:
            onCommandCreate();
            break;

        case R.id.BUT_EMAIL_FEEDBACK:
            onCommandEmailFeedback();
            break;

        case R.id.BUT_FROM_WEB:
            onCommandFromWeb();
            break;

        case R.id.BUT_FROM_CACHE:
            onCommandFromCache();
            break;

        case R.id.BUT_FROM_FILE:
            onCommandFromFile();
            break;

        case R.id.BUT_LOAD_EXAMPLE:
            onCommandLoadExample();
            break;

        case R.id.BUT_CLEAR_CACHE:
            // Its completion callback, set up in the constructor, reopens the cache view.
            m_clearCacheRequest.onCommandClearCache();
            break;

        case R.id.BUT_CACHE_THIS_FOLDER:
            onCommandCacheThisFolder();
            break;

        case R.id.BUT_DEBUG_LOAD_TEST:
            onCommandDebugLoadTest();
            break;

        default:
            swallowed = false;
            break;
        }

        return swallowed;
    }

    private void onCommandEmailFeedback()
    {
        CueBrain.startEmailFeedbackActivity(m_context);
    }

    private void onCommandQuizHistory(PickLeaf leaf)
    {
        Intent intent = new Intent(this, QuizHistoryActivity.class);
        assembleIntentLoadKeyInfo(intent, leaf, m_invert);
        startActivity(intent);
    }

    private void onCommandExit()
    {
        // Resets the splash through Splash.resetSplashOnAppExit before finishing.
        Splash.resetSplashOnAppExit(this);
        finish();
    }

    private void onCommandReturnToQuiz()
    {
        // Opens the quiz with a plain intent and finishes this screen.
        Intent intent = new Intent(this, QuizActivity.class);
        startActivity(intent);
        finish();
    }

    private void onCommandCacheThisFolder()
    {
        if (m_adapter != null && m_cacheThisFolderRequest != null) {
            PickLeafModel model = m_adapter.getModel();

            if (model != null)
                m_cacheThisFolderRequest.onCommandCacheThisFolder(model);
        }
    }

    public void onCommandClose()
    {
        // Close does not leave; it shows the hidden menu, the same one the back key shows at the
        // top level.
        showSecretContextMenu();
    }

    public void onCommandCreate()
    {
        // Clears the stored teacher state before the editor opens in editing mode, with back from
        // editing set to go to the quiz.
        TeacherStoreRestoreSave.clearState(m_context);

        Intent intent = new Intent(this, LearnEditActivity.class);
        intent.putExtra("editing", true);
        intent.putExtra("backFromEditingGoesToQuiz", true);
        startActivity(intent);
    }

    private void onCommandOptions()
    {
        Intent i = new Intent(this, CueBrainPreferenceActivity.class);
        startActivity(i);
    }

    public void onCommandFromWeb()
    {
        // Reopens the last saved web folder if there is one; otherwise a fresh root leaf goes
        // through onLeafClicked, whose default branch starts discovery.
        if (!restoreState(PickLeaf.Type.FromWeb)) {
            PickLeaf newLeaf = new PickLeaf(m_context, PickLeaf.Type.FromWeb, m_context.getString(R.string.IDST_LOAD_CUE_CARDS_FROM_WEB));
            onLeafClicked(newLeaf, -1, false);
        }
    }

    public void onCommandFromFile()
    {
        if (!restoreState(PickLeaf.Type.FromFile)) {
            PickLeaf newLeaf = new PickLeaf(m_context, PickLeaf.Type.FromFile, m_context.getString(R.string.IDST_LOAD_CUE_CARDS_FROM_FILE));
            onLeafClicked(newLeaf, -1, false);
        }
    }

    public void onCommandFromCache()
    {
        if (!restoreState(PickLeaf.Type.FromCache)) {
            PickLeaf newLeaf = createCachePickLeaf();
            // The new cache root is given the cache root path as its friendly path, which
            // onPrepareOptionsMenu matches against the cache label.
            newLeaf.setFriendlyPath(PickLeafCacheModelAssembler.fromCacheSlash(m_context));
            onLeafClicked(newLeaf, -1, false);
        }
    }

    private PickLeaf createCachePickLeaf()
    {
        return new PickLeaf(m_context, PickLeaf.Type.FromCache, m_context.getString(R.string.IDST_LOAD_CUE_CARDS_FROM_CACHE));
    }

    public void onCommandLoadExample()
    {
        // A card set type makes onLeafClicked load it at once instead of discovering.
        PickLeaf klingonLeaf = new PickLeaf(m_context, PickLeaf.Type.CueCards, m_context.getString(R.string.IDST_EXAMPLE));

        String nameString = "example.cuebrain";

        String targetLanguageCode = CueBrain.getCurrentLanguageCode();
        if (targetLanguageCode != null && targetLanguageCode.length() > 0) {
            klingonLeaf.SetTargetLanguageCode(targetLanguageCode);
            // A non-empty language code sets the leaf's target language and prefixes the name, so
            // code "de" gives "xk-de-example.cuebrain"; without a code the name stays
            // "example.cuebrain". The data comes from R.raw.example either way.
            nameString = "xk-" + targetLanguageCode + "-" + nameString;
        }

        Filename filename = new Filename();
        filename.SetResourceFilename(R.raw.example, nameString);

        klingonLeaf.SetFullPathFilename(filename);

        onLeafClicked(klingonLeaf, -1, false);
    }

    public void onCommandDebugLoadTest()
    {
        PickLeaf leaf = new PickLeaf(m_context, PickLeaf.Type.CueCards, "test");

        String nameString = "test.cuebrain";

        Filename filename = new Filename();
        filename.SetResourceFilename(R.raw.test, nameString);

        leaf.SetFullPathFilename(filename);

        // Gives the test leaf the color for 0.75 accuracy and marks its stats as fetched, so no
        // stats are requested for it.
        leaf.setMostRecentAccuracyColor(AccuracyAgeUtility.calculateColorFromAccuracy(0.75f));
        leaf.setHasUserStatsAlready(true);

        onLeafClicked(leaf, -1, false);
    }

    private void killThreads()
    {
        // Each thread is cancelled and its field nulled, so the handler checks drop any message
        // that arrives afterwards and the next request builds a new thread.
        if (m_discoveryThread != null) {
            m_discoveryThread.cancel();
            m_discoveryThread = null;
        }

        if (m_discoveryRefreshThread != null) {
            m_discoveryRefreshThread.cancel();
            m_discoveryRefreshThread = null;
        }

        if (m_userStatsServiceThread != null) {
            m_userStatsServiceThread.cancel();
            m_userStatsServiceThread = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean swallowed = false;

        // Only the first back press counts; auto-repeats are left to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!m_modelStack.empty()) {
                PickLeafModel model = m_modelStack.pop();
                if (model != null && m_adapter != null) {
                    // Workers for the folder being left are stopped before the popped model is
                    // shown, and the refresh started after it updates the popped folder.
                    killThreads();
                    hideProgressIndicatorIfAppropriate();
                    m_adapter.setModel(model);
                    updateWindowTitle();
                    swallowed = true;
                    scrollToTheTop();
                    startRefreshDiscovery();
                }

                // Saves state even when the popped entry was null, so the saved model always
                // follows the stack.
                storeState();
            }
        }

        if (!swallowed && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // With nothing left to pop, SDK version 4 and below get a plain dialog, and later
            // versions get the hidden menu.
            if (OsUtility.getSdkVersion() <= 4) {
                showPlainExitConfirmDialog();
                swallowed = true;
            } else {
                showSecretContextMenu();
                swallowed = true;
            }
        }

        if (!swallowed)
            swallowed = super.onKeyDown(keyCode, event);

        return swallowed;
    }

    private void showPlainExitConfirmDialog()
    {
        String title = m_context.getString(R.string.IDST_APP_NAME);

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setIcon( R.drawable.icon );
        builder.setTitle(title);

        DialogInterface.OnClickListener ackHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // Positive returns to the quiz and negative finishes this screen; dismissing the
                // cancelable dialog does neither.
                case AlertDialog.BUTTON_POSITIVE:
                    onCommandReturnToQuiz();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    finish();
                    break;
                case AlertDialog.BUTTON_NEUTRAL:
                    break;
                }
            }
        };

        builder.setPositiveButton( R.string.IDST_MENUITEM_RETURN_TO_QUIZ, ackHandler );
        builder.setNegativeButton( R.string.IDST_MENUITEM_EXIT, ackHandler );

        builder.setCancelable(true);
        builder.show();
    }

    private void showSecretContextMenu()
    {
        // Posted to the launcher view and rechecked when it runs; the flag is set right before
        // openContextMenu so onCreateContextMenu builds the hidden menu.
        Runnable later = new Runnable() {
            public void run() {
                if (isTransitioning()) {
                    if (BuildConfig.i_log)
                        Log.v(TAG, "isTransitioning() so we will not show secret context menu");
                } else {
                    m_showSecretContextMenuNextTime = true;
                    openContextMenu(m_secretContextMenuLauncher);
                }
            }
        };
        m_secretContextMenuLauncher.post(later);
    }

    public void onLeafDisplayed(PickLeaf newLeaf, PickLeaf oldLeaf)
    {
        // Stats are not requested while a refresh runs; otherwise the newly shown leaf is queued
        // at high priority and the leaf it replaced at low.
        if (m_discoveryRefreshThread == null) {
            requestUserStats(newLeaf, ServiceThread.Priority.High);
            requestUserStats(oldLeaf, ServiceThread.Priority.Low);
        }
    }

    private void requestUserStats(PickLeaf leaf, ServiceThread.Priority priority)
    {
        // A request needs a leaf that wants stats, a non-zero active user and a non-empty load
        // key; otherwise the call does nothing.
        if (leaf != null && leaf.shouldBotherRequestingUserStats()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            int userId = prefs.getInt("active_user_id", 0);
            if (userId != 0) {
                String loadKeyString = leaf.getLoadKeyString();
                if (loadKeyString != null && loadKeyString.length() > 0) {
                    int quizMode = CueBrain.getCurrentQuizMode(prefs);

                    if (m_userStatsServiceThread == null) {
                        // Compete radius, user ids and location sharing come from preferences,
                        // with "compete_radius_global", an empty id list and sharing on as
                        // defaults.
                        String competeRadius = prefs.getString("compete_radius", "compete_radius_global");
                        String allUserIds = prefs.getString("all_user_ids", "");
                        boolean shareMyLocation = prefs.getBoolean("share_my_location", true);
                        m_userStatsServiceThread = new PickLeafUserStatsServiceThread(this, m_userStatsRequestDoneHandler, MESSAGE_USER_STATS_REQUEST_DONE, competeRadius, userId, allUserIds, shareMyLocation);
                        // The bored message goes to the same handler, which only rechecks the
                        // progress indicator.
                        m_userStatsServiceThread.setBoredHandler(m_userStatsRequestDoneHandler, MESSAGE_USER_STATS_THREAD_BORED);
                        m_userStatsServiceThread.start();
                    }

                    PickLeafUserStatsRequest request = new PickLeafUserStatsRequest();
                    request.setLoadKey(loadKeyString);
                    // Each request carries the load key, the current quiz mode from preferences
                    // and the user id.
                    request.setQuizMode(quizMode);
                    request.setUserId(userId);
                    m_userStatsServiceThread.addRequestEx(request, priority, true, true);

                    showProgressIndicator();
                }
            }
        }
    }

    private void processUserStatsRequestDone()
    {
        if (m_userStatsServiceThread != null && !isTransitioning()) {
            // Each done message pops one fulfilled request; the update is posted to the list so it
            // runs on a later turn of the UI loop, after the transition state is checked again.
            final PickLeafUserStatsRequest request = m_userStatsServiceThread.popFulfilledRequest();
            if (request != null && m_listView != null) {
                Runnable after = new Runnable() {
                    public void run() {
                        if (!isTransitioning())
                            processUserStatsRequestDoneNow(request);
                    }
                };
                m_listView.post(after);
            }
        }
    }

    private void processUserStatsRequestDoneNow(PickLeafUserStatsRequest request)
    {
        // Requests that report an error, or whose load key no longer matches a leaf in the current
        // model, change nothing, but the progress indicator is still rechecked.
        if (request != null && request.getErrorException() == null) {
            if (m_adapter != null) {
                PickLeaf leaf = m_adapter.getLeafByLoadKey(request.getLoadKey());
                if (leaf != null) {
                    // Copies the accuracy color, leaderboard rank and history tally into the leaf
                    // and marks its stats as fetched.
                    leaf.setMostRecentAccuracyColor(request.getMostRecentAccuracyAgeColor());
                    leaf.setHasUserStatsAlready(true);
                    leaf.setLeaderboardRank(request.getLeaderboardRank());
                    leaf.setHistoryTally(request.getHistoryTally());

                    // Only rows on screen exist as child views, so only they are asked to redraw;
                    // rows scrolled in later take the values from the leaf.
                    int childCount = m_listView.getChildCount();
                    for (int checkIndex = 0; checkIndex < childCount; ++checkIndex) {
                        View checkChild = m_listView.getChildAt(checkIndex);
                        if (checkChild != null && checkChild instanceof PickLeafCell) {
                            PickLeafCell cell = (PickLeafCell)checkChild;
                            if (cell != null)
                                cell.updateUserStatsIfDisplayingLeaf(leaf);
                        }
                    }
                }
            }
        }

        hideProgressIndicatorIfAppropriate();
    }
}
