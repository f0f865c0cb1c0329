/*
 * Contract for a ghost source: set parameters, start or cancel retrieval, poll progress, then read
 * the result.
 */
package talnotec.cueBrain.Teacher;

public interface IFastestProgressGhostProvider {

	void setParams(String loadKey, 
			boolean customCueCardSet, 
			int quizMode,
			int activeUserId, String competeRadius, 
			String allUserIds,
			final boolean shareMyLocation);

	void cancel();

	void retrieve();

	boolean isRetrieving();

	ProgressGhost get();
}
