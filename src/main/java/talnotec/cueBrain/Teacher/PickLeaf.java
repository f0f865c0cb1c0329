/*
 * Models one entry in a pick list of card packs or folders, filled from a single-line XML element
 * such as a folder or cards tag. ReadFromXml resets the parsed fields, splits the line into tag
 * name, attribute text and contents, and then sets the type, name, language codes, minimum app
 * version, inverted and facelock flags and an accumulated path. From these, together with build
 * flags and the running app version, it derives the locked, folder, custom and leaderboard rules,
 * and compareTo orders entries by them. Per-user stats are transient, set after loading and zeroed
 * on deserialization, and writeObject and readObject must keep the same field order.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.ITextInputStream;
import talnotec.cueBrain.Utility.StreamUtility;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PickLeaf implements Comparable<PickLeaf>, Serializable {
	private static final long serialVersionUID = -7475278170099614315L;

	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;

	private final String TAG = this.getClass().getSimpleName();

	private enum Version {
		Current
	};

	private Version m_version = Version.Current;

	public enum Type {
		None, FromWeb, FromCache, FromFile, Folder, CacheFolder, CueCards, CueCardsLocked, CueCardsFacelocked
	}

	private Type m_type = Type.None;
	private String m_name = "";
	private Filename m_friendlyPath = null;
	private Filename m_FullPathFilename = null;
	private String m_languageCode = null;
	private String m_targetLanguageCode = null;
	private float m_minAppVersion = 0;
	/**
	 * Starts at -1, so entries whose index is never set tie with each other in compareTo and fall
	 * through to name order.
	 */
	private int m_orderIndex = -1;
	private boolean m_inverted = false;
	private boolean m_facelock = false;

	private Context m_context = null;

	/**
	 * Per-user stats are never serialized; a colour of 0 is the default that isVirgin treats as
	 * having no accuracy record.
	 */
	private transient int m_mostRecentAccuracyAgeColor = 0;
	private transient boolean m_hasStatsAlready = false;
	private transient int m_leaderboardRank = 0;
	private transient int m_historyTally = 0;

	/**
	 * Copies the persistent fields and the context but not the transient stats, which start at
	 * their defaults; use copyUserStatsFrom to carry those over.
	 */
	public PickLeaf(PickLeaf other) {
		m_type = other.m_type;
		m_name = new String(other.m_name);
		setFriendlyPath(other.m_friendlyPath);
		m_inverted = other.m_inverted;
		m_facelock = other.m_facelock;
		if (other.m_FullPathFilename != null)
			m_FullPathFilename = new Filename(other.m_FullPathFilename);
		if (other.m_languageCode != null)
			m_languageCode = other.m_languageCode;
		if (other.m_targetLanguageCode != null)
			m_targetLanguageCode = other.m_targetLanguageCode;
		m_minAppVersion = other.m_minAppVersion;
		m_orderIndex = other.m_orderIndex;

		m_context = other.m_context;
	}

	/**
	 * A context is required because ReadFromDoCards passes it to CueBrain.getCurrentVersion when
	 * deciding whether a pack is locked.
	 */
	public PickLeaf(Context context) {
		if (context == null) {
			throw new NullPointerException();
		}
		m_context = context;
	}

	public PickLeaf(Context context, Type type, String name) {
		if (context == null) {
			throw new NullPointerException();
		}

		m_context = context;
		SetType(type);
		SetName(name);
	}

	public void SetType(Type type) {
		m_type = type;
	}

	public Type GetType() {
		return m_type;
	}

	/**
	 * Only Folder and CacheFolder count; None, the file and web types and all card types give
	 * false.
	 */
	public boolean isTypeFolder() {
		boolean folder = false;
		switch (m_type) {
		case Folder:
		case CacheFolder:
			folder = true;
			break;
		default:
			break;
		}

		return folder;
	}

	/**
	 * Null is stored as an empty string, so toString, compareTo's toLowerCase and the load key
	 * never see a null name.
	 */
	public void SetName(String name) {
		if (name == null) {
			m_name = "";
		} else {
			m_name = new String(name);
		}
	}

	public String GetName() {
		return new String(m_name);
	}

	public boolean GetInverted() {
		return m_inverted;
	}

	public void SetInverted(boolean inverted) {
		m_inverted = inverted;
	}

	public boolean GetFacelock() {
		return m_facelock;
	}

	public void SetFacelock(boolean facelock) {
		m_facelock = facelock;
	}

	/**
	 * Unlike the Filename overload, a null or empty string is ignored and leaves any earlier path
	 * in place instead of clearing it.
	 */
	public void setFriendlyPath(String friendlyPathString) {
		if (friendlyPathString != null && friendlyPathString.length() > 0) {
			m_friendlyPath = new Filename(friendlyPathString);
		}
	}

	// this setter handles null inputs
	public void setFriendlyPath(Filename friendlyPath) {
		if (friendlyPath == null) {
			m_friendlyPath = null;
		} else {
			m_friendlyPath = new Filename(friendlyPath);
		}
	}

	// getter checks for null and returns null
	public Filename getFriendlyPath() {
		return m_friendlyPath != null ? new Filename(m_friendlyPath) : null;
	}

	public void SetFullPathFilename(Filename fullPathFilename) {
		if (fullPathFilename == null) {
			this.m_FullPathFilename = null;
		} else {
			this.m_FullPathFilename = new Filename(fullPathFilename);
		}
	}

	public Filename GetFullPathFilename() {
		return (m_FullPathFilename == null) ? null : new Filename(
				m_FullPathFilename);
	}

	@Override
	public String toString( ) {
		return GetName( );
	}

	/**
	 * Codes that StringEx.IsEmpty rejects become null; others are trimmed, so " en " is stored as
	 * "en".
	 */
	public void SetLanguageCode(String code) {
		if (StringEx.IsEmpty(code)) {
			m_languageCode = null;
		} else {
			m_languageCode = new String(code);
			m_languageCode = m_languageCode.trim();
		}
	}

	public String GetLanguageCode() {
		String returnValue = null;
		if (m_languageCode != null) {
			returnValue = new String(m_languageCode);
		}
		return (returnValue);
	}

	public void SetTargetLanguageCode(String code) {
		if (StringEx.IsEmpty(code)) {
			m_targetLanguageCode = null;
		} else {
			m_targetLanguageCode = new String(code);
			m_targetLanguageCode = m_targetLanguageCode.trim();
		}
	}

	public String GetTargetLanguageCode() {
		String returnValue = null;
		if (m_targetLanguageCode != null) {
			returnValue = new String(m_targetLanguageCode);
		}
		return returnValue;
	}

	public void SetOrderIndex(int orderIndex) {
		m_orderIndex = orderIndex;
	}

	public int GetOrderIndex() {
		return m_orderIndex;
	}

	public void SetMinAppVersion(float minAppVersion) {
		m_minAppVersion = minAppVersion;
	}

	public float GetMinAppVersion() {
		return m_minAppVersion;
	}

	/**
	 * Passes the stored code, which may be null, to CueBrain.isLanguageCurrent.
	 */
	public boolean IsLanguageCurrent() {
		boolean current = false;

		if (CueBrain.isLanguageCurrent(m_languageCode)) {
			current = true;
		}

		return current;
	}

	/**
	 * Non-folder entries are never alien, whatever their language.
	 */
	public boolean isAlienFolder() {
		boolean alien = false; // a folder with the wrong language
		if (this.isTypeFolder()) {
			if (!this.IsLanguageCurrent()) {
				alien = true;
			}
		}
		return alien;
	}

	/**
	 * Both card lock types are always locked, and FromFile entries are locked only in the lite
	 * build; every other type is unlocked.
	 */
	public boolean IsLocked() {
		boolean locked = false;

		if (m_type == Type.CueCardsLocked || m_type == Type.CueCardsFacelocked) {
			locked = true;
		} else if (m_type == Type.FromFile) {
			// files are locked in the lite build
			if (BuildConfig.i_lite) {
				locked = true;
			}
		}
		return locked;
	}

	public int getMostRecentAccuracyAgeColor( ) {
		return m_mostRecentAccuracyAgeColor;
	}

	public void setMostRecentAccuracyColor(int value) {
		m_mostRecentAccuracyAgeColor = value;
	}

	public void setHasUserStatsAlready( boolean has ) {
		m_hasStatsAlready = has;
	}

	public boolean hasUserStatsAlready( ) {
		return m_hasStatsAlready;
	}

	public int getLeaderboardRank( ) {
		return m_leaderboardRank;
	}

	public void setLeaderboardRank(int rank) {
		m_leaderboardRank = rank;
	}

	public int getHistoryTally( ) {
		return m_historyTally;
	}

	public void setHistoryTally(int tally) {
		m_historyTally = tally;
	}

	/**
	 * True while the colour still holds 0, its default and the value readObject restores.
	 */
	public boolean isVirgin( ) {
		boolean virgin = false;

		if ( m_mostRecentAccuracyAgeColor == 0 ) {
			virgin = true;
		}

		return virgin;
	}

	/**
	 * Only plain CueCards qualify, and only when the pack is not custom and has no accuracy colour
	 * yet; folders, locked packs and all other types give false.
	 */
	public boolean shouldReviewFirstWhenLoaded() {
		boolean review = false;

		if ( this.m_type == Type.CueCards) {
			if ( this.isCustom() ) {
				review = false;
			}
			else if ( this.isVirgin() ) {
				review = true;
			}
		}

		return review;
	}

	/**
	 * Custom means a CueCards entry whose path is neither an http URL nor a resource URL, for
	 * example a pack read from local storage.
	 */
	public boolean isCustom() {
		boolean custom = false;

		if ( m_type == Type.CueCards && m_FullPathFilename != null &&
				!m_FullPathFilename.IsHttpUrl() && !m_FullPathFilename.IsResourceUrl() ) {
			custom = true;
		}

		return custom;
	}

	/**
	 * Does nothing when the source is null or has no stats yet, so existing stats on this leaf are
	 * kept.
	 */
	public void copyUserStatsFrom( PickLeaf leaf ) {
		if ( leaf != null && leaf.hasUserStatsAlready() ) {
			m_mostRecentAccuracyAgeColor = leaf.m_mostRecentAccuracyAgeColor;
			m_leaderboardRank = leaf.m_leaderboardRank;
			m_historyTally = leaf.m_historyTally;
			m_hasStatsAlready = true;
		}
	}

	/**
	 * Keys in turn: current language first, unlocked before locked, facelocked before other
	 * locked, folders before non-folders, lower order index first, then case-insensitive name. Two
	 * unlocked current-language packs with indexes 3 and 1 give 3 - 1 = 2, so index 1 sorts first;
	 * with both at -1, "animals" sorts before "Birds".
	 */
	@Override
	public int compareTo(PickLeaf other) {
		int comparisonValue = 0;

		boolean language = this.IsLanguageCurrent();
		boolean otherLanguage = other.IsLanguageCurrent();

		if (language == true && otherLanguage == false) {
			comparisonValue = -1;
		} else if (language == false && otherLanguage == true) {
			comparisonValue = 1;
		}

		else {
			boolean locked = this.IsLocked();
			boolean otherLocked = other.IsLocked();

			if (locked == true && otherLocked == false) {
				comparisonValue = 1;
			} else if (locked == false && otherLocked == true) {
				comparisonValue = -1;
			}

			else {
				boolean facelocked = (this.GetType() == Type.CueCardsFacelocked) ? true
						: false;
				boolean otherFacelocked = (other.GetType() == Type.CueCardsFacelocked) ? true
						: false;

				// Reaching here means both locks are equal, so this only separates two locked
				// entries where exactly one is facelocked.
				if (locked == true && otherLocked == true &&
						facelocked == true && otherFacelocked == false) {
					comparisonValue = -1;
				} else if (locked == true && otherLocked == true &&
						facelocked == false && otherFacelocked == true) {
					comparisonValue = 1;
				}

				else {
					boolean thisIsFolder = this.isTypeFolder();
					boolean otherIsFolder = other.isTypeFolder();

					if (thisIsFolder == true && otherIsFolder == false) {
						comparisonValue = -1;
					} else if (thisIsFolder == false && otherIsFolder == true) {
						comparisonValue = 1;
					}

					else if (m_orderIndex != other.m_orderIndex) {
						comparisonValue = m_orderIndex - other.m_orderIndex;
					}
					else {
						String thisLowName = this.m_name.toLowerCase( );
						String otherLowName = other.m_name.toLowerCase( );
						comparisonValue = thisLowName.compareTo( otherLowName );
					}
				}
			}
		}

		return comparisonValue;
	}

	/**
	 * Each line read is consumed, including ones that fail to parse; the first line that parses
	 * stops the loop, and reaching the end of the stream returns false.
	 */
	public boolean ReadFromXml(ITextInputStream stream) {
		boolean success = false;

		while (!success && stream.AtEnd() == false) {
			String line = stream.ReadNextLine();
			if (ReadFromXml(line)) {
				success = true;
				break;
			}
		}

		return success;
	}

	/**
	 * Type, name, language codes and version are cleared first, but the path, flags and order
	 * index survive, so a line that fails leaves a partly reset leaf.
	 */
	public boolean ReadFromXml(String line) {
		boolean success = false;

		m_type = Type.None;
		m_name = "";
		m_languageCode = null;
		m_targetLanguageCode = null;
		m_minAppVersion = 0;

		if ( StringEx.IsEmpty( line ) == false ) {
			// For <cards name="Animals" language="en">animals.xml</cards> the tag name is "cards",
			// the attribute text is name="Animals" language="en" and the contents are
			// "animals.xml".
			int tagOpenPos = line.indexOf('<');
			int tagClosePos = line.indexOf('>');
			if (tagOpenPos == -1 || tagClosePos == -1 ||
					tagOpenPos >= tagClosePos) {
				return success;
			}

			// A space must come before the first '>', so a tag without attributes such as
			// <cards>x</cards> is rejected.
			int tagNameEndPos = line.indexOf(' ', tagOpenPos + 1);
			if (tagNameEndPos == -1 ||
					tagNameEndPos <= tagOpenPos ||
					tagNameEndPos >= tagClosePos) {
				return success;
			}

			String tagName = StringEx.Mid(line, tagOpenPos + 1, tagNameEndPos
					- tagOpenPos - 1);
			tagName = tagName.trim();

			String terminatorTag = "</" + tagName + ">";
			int terminatorTagPos = line.indexOf(terminatorTag);
			// The closing tag has to start after the opening tag's '>'; a missing or misplaced
			// closing tag returns false.
			if (terminatorTagPos == -1 ||
					terminatorTagPos <= tagClosePos) {
				return success;
			}

			String tagProperties = StringEx.Mid(line, tagNameEndPos + 1,
					tagClosePos - tagNameEndPos - 1);
			tagProperties = tagProperties.trim();

			String tagContents = StringEx.Mid(line, tagClosePos + 1,
					terminatorTagPos - tagClosePos - 1);
			tagContents = tagContents.trim();

			if (tagName.contentEquals("folder")) {
				success = ReadFromDoFolder(tagProperties, tagContents);
			} else if (tagName.contentEquals("cards")) {
				success = ReadFromDoCards(tagProperties, tagContents);
			} else {

				if ( BuildConfig.i_log ) {
					Log.e(TAG, "Unknown tag: " + tagName.toString());
				}

				return false;
			}
		}

		return success;
	}

	private boolean ReadFromDoFolder(String tagProperties, String tagContents) {
		m_type = Type.Folder;
		return ReadFromDoFolderOrCards(tagProperties, tagContents);
	}

	/**
	 * The type is only chosen after all attributes are read, since facelock and version come from
	 * them. Because && binds tighter than ||, the lite build locks any pack with a version above
	 * 0, while any build locks a pack whose version exceeds the running app's, e.g. 2.0 against
	 * 1.5.
	 */
	private boolean ReadFromDoCards(String tagProperties, String tagContents) {
		boolean success = ReadFromDoFolderOrCards(tagProperties, tagContents);
		if (success) {
			if ( BuildConfig.i_lite && m_facelock ) {
				if (BuildConfig.i_faceunlocked) {
					m_type = Type.CueCards;
				} else {
					m_type = Type.CueCardsFacelocked;
				}
			}
			else if (m_minAppVersion > 0 && BuildConfig.i_lite ||
					m_minAppVersion > CueBrain.getCurrentVersion(this.m_context)) {
				// versioned packs in the lite build, or packs needing a newer app
				m_type = Type.CueCardsLocked;
			} else {
				m_type = Type.CueCards;
			}
		}

		return success;
	}

	/**
	 * PropertyValuePair.ReadFromXml returns the next start position, or -1 when no attributes
	 * remain. An unknown attribute stops the loop and skips the rest, yet the result is still
	 * true.
	 */
	private boolean ReadFromDoFolderOrCards(String tagProperties,
			String tagContents) {
		boolean success = true;

		SetFullPathFilenameFromTagContents(tagContents);

		int startPos = 0;
		PropertyValuePair pair = new PropertyValuePair( );
		while (startPos != -1) {
			startPos = pair.ReadFromXml(tagProperties, startPos);
			if (pair.IsEmpty()) {
				// skip empty pairs and keep reading
			}
			else {
				String property = pair.GetProperty();
				String value = pair.GetValue();
				if ( StringEx.IsEmpty(property) ) {
					// continue reading
					;
				}
				else if (property.contentEquals("language")) {
					SetLanguageCode(value);
				} else if (property.contentEquals("targetLanguage")) {
					SetTargetLanguageCode(value);
				} else if (property.contentEquals("name")) {
					SetName(value);
				} else if (property.contentEquals("version")) {
					// A version that is not a number makes Float.valueOf throw
					// NumberFormatException out of the whole read.
					Float f = Float.valueOf(value);
					SetMinAppVersion(f);
				} else if (property.contentEquals("inverted")) {
					// Any value other than "false", in any case, turns the flag on; "false" leaves
					// an earlier true in place instead of clearing it.
					boolean flag = true;
					if (value.toLowerCase().contentEquals("false")) {
						flag = false;
					}
					if (flag == true) {
						SetInverted(flag);
					}
				} else if (property.contentEquals("facelock")) {
					boolean flag = true;
					if (value.toLowerCase().contentEquals("false")) {
						flag = false;
					}
					if (flag == true) {
						SetFacelock(flag);
					}
				} else {

					if ( BuildConfig.i_log ) {
						Log.e(TAG,
								"Unknown property: " + property.toString());
					}

					break;
				}

			} // if ok
		} // while properties

		return success;
	}

	/**
	 * Because ReadFromXml keeps m_FullPathFilename, the contents are appended to GetPath() of any
	 * filename already held, such as one the caller set before parsing; with none held, the
	 * contents alone become the path.
	 */
	private void SetFullPathFilenameFromTagContents(String tagContents) {
		String fullPath = "";

		// prepend any path already set
		if (m_FullPathFilename != null) {
			fullPath = m_FullPathFilename.GetPath();
		}

		fullPath += tagContents;
		SetFullPathFilename(new Filename(fullPath));
	}

	/**
	 * Only folders whose path is an http URL qualify; local folders and all card types give false.
	 */
	public boolean mightHaveFaceLockedCueCards( ) {
		boolean might = false;

		if ( this.isTypeFolder( ) ) {
			Filename filename = GetFullPathFilename( );
			if ( filename != null && filename.IsHttpUrl( ) ) {
				might = true;
			}
		}

		return might;
	}

	/**
	 * Folders never have leaderboards; other entries do when their path is an http URL or when
	 * LoadKey.isTest accepts the name.
	 */
	public boolean canHaveLeaderboard( ) {
		boolean has = false;

		if ( this.isTypeFolder( ) ) {
			// nothing
		}
		else {
			Filename filename = GetFullPathFilename( );
			if ( filename != null && filename.IsHttpUrl( ) ) {
				has = true;
			}
			else if ( LoadKey.isTest( m_name ) ) {
				has = true;
			}
		}

		return has;
	}

	public boolean shouldBotherRequestingUserStats() {
		boolean shouldBother = false;

		if ( this.canHaveLeaderboard() && !this.hasUserStatsAlready() &&
				!this.IsLocked() ) {
			shouldBother = true;
		}

		return shouldBother;
	}

	/**
	 * Folders and leaves without a path give an empty key; an inverted pack gets a leading "-", so
	 * a file named animals.xml yields "-animals" when GetNameWithoutExtension drops the extension.
	 */
	public String getLoadKeyString() {
		String loadKeyString = "";

		if (m_FullPathFilename != null && !this.isTypeFolder()) {
			loadKeyString = m_FullPathFilename.GetNameWithoutExtension();
			if (m_inverted) {
				loadKeyString = "-" + loadKeyString;
			}
		}

		return loadKeyString;
	}

	/**
	 * A null target is ignored; locked packs are marked as not cacheable.
	 */
	public void assembleCueStreamProperties(CueStreamProperties properties) {
		if (properties != null) {
			properties.m_naturallyInverted = this.GetInverted();
			properties.setFriendlyName(this.GetName());
			properties.setFriendlyPath(this.getFriendlyPath());
			properties.setLanguageCode(this.GetLanguageCode());

			properties.m_canCache = !this.IsLocked();
		}
	}

	/**
	 * Fields are written in the exact order readObject reads them. The context and the facelock
	 * flag are not part of the stream, and neither are the transient stats.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		m_version = Version.Current;
		stream.writeObject(m_version);

		stream.writeObject(m_type);
		stream.writeObject(m_targetLanguageCode);
		stream.writeObject(m_name);
		// The friendly path goes through the nullable helper, so readObject must read it back with
		// readNullableObject at the same position.
		StreamUtility.writeNullableObject(stream, m_friendlyPath);
		stream.writeObject(m_FullPathFilename);

		stream.writeObject(m_languageCode);
		stream.writeFloat(m_minAppVersion);
		stream.writeInt(m_orderIndex);
		stream.writeBoolean(m_inverted);
	}

	private void readObject(ObjectInputStream stream) throws IOException,
	ClassNotFoundException {
		// read the serialized fields in the order they were written, then
		// explicitly initialize all transient fields

		m_version = (Version) stream.readObject();
		// Each cast expects the type that writeObject wrote at this position; reordering either
		// method breaks reading of existing streams.
		m_type = (Type) stream.readObject();
		m_targetLanguageCode = (String) stream.readObject();
		m_name = (String) stream.readObject();
		m_friendlyPath = (Filename) StreamUtility.readNullableObject(stream);
		m_FullPathFilename = (Filename) stream.readObject();

		m_languageCode = (String) stream.readObject();
		m_minAppVersion = stream.readFloat();
		m_orderIndex = stream.readInt();
		m_inverted = stream.readBoolean();

		m_mostRecentAccuracyAgeColor = 0;
		m_leaderboardRank = 0;
		m_historyTally = 0;
		m_hasStatsAlready = false;
	}
}
