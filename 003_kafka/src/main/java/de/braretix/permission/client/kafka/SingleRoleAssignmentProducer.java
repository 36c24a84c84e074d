package de.braretix.permission.client.kafka;

import de.braretix.permission.client.model.Role;

import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Publishes role assignments to a topic, one message per role and item id. The annotation below
 * makes every parameter non-null, so a null role, filter, item id, role id set or callback breaks
 * the contract. Replace and delete return offsets to wait on; the republish calls return nothing
 * and signal completion only through the callback.
 */
@ParametersAreNonnullByDefault
public interface SingleRoleAssignmentProducer {

	/**
	 * Replaces the given old {@link Role} with the given {@link Role} by producing a single tombstone message for the
	 * old and a message with the new {@link Role} for each {@link Role#getItemId() item}.
	 *
	 * @throws IllegalArgumentException
	 *             if <code>oldRole</code> and <code>newRole</code> have not the same {@link Role#getItemId() item id}
	 *             and {@link Role#getRoleId) role id}.
	 * @return a {@link WaitForOffsets} that is the result of sending the messages.
	 */
	@Nonnull
	WaitForOffsets addRoleReplacement(Role oldRole, Role newRole);

	/**
	 * Removes a single Role by sending a tombstone replacing the message for the old role
	 *
	 * @param oldRole
	 *            The role that is should be removed. {@link Role#getRoleIds()} must be of size 1.
	 * @param newRole
	 *            A definition of the new Role so that we can check which types we have to replace.
	 * @return a {@link WaitForOffsets} that is the result of sending the messages.
	 */
	@Nonnull
	WaitForOffsets deleteRoleReplacement(Role oldRole, Role newRole);

	/**
	 * Republishes all roles of the current store that match the given Predicate and calls the given Runnable after they
	 * were processed.
	 * <p>
	 * If there is more than 1 item id for a single role, the same role will be sent to the topic multiple times (once
	 * per item id).
	 */
	void republish(Predicate<Role> filter,
			Runnable callback);

	/**
	 * Republishes all roles for all item ids that match the given role ids
	 */
	void republishForItemRoles(String itemId, Set<String> roleIds,
			Runnable callback);

	/**
	 * Republishes all roles of a given item id.
	 */
	void republishForAllItemRoles(String itemId,
			Runnable callback);

}
