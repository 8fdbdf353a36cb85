package app.session;

/**
 * Represents the state of acknowledging an incident
 *
 */
public enum AckState
{
	/** Represents an incident that has not yet been acked */
	UNACKED,
	/** Represents an incident that has been acked */
	ACKED,
	/** Represents an incident that has been resolved */
	RESOLVED;

	/**
	 * The match ignores case. Returns null for a null name or a name that matches no constant.
	 */
	public static AckState parse(String name)
	{
		AckState result = null;

		if (name != null)
		{
			for (AckState ackState : values())
			{
				if (name.equalsIgnoreCase(ackState.name()))
				{
					result = ackState;
					break;
				}
			}
		}

		return result;
	}
}
