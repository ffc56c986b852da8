// Stand-in for the Dropbox Core SDK v2 SpaceUsage (com.dropbox.core.v2.users.SpaceUsage) under its obfuscated
// name com.dropbox.core.e.j.h, with its allocation (b()) and individual allocation (b().b()).
// Figures of the local Dropbox folder (see com.dropbox.core.e.a_2).
package com.dropbox.core.e.j;

public class h {

	private final long used;
	private final long allocated;

	public h(long used, long allocated) {
		this.used = used;
		this.allocated = allocated;
	}

	// bytes used
	public long a() {
		return used;
	}

	// allocation
	public Allocation b() {
		return new Allocation();
	}

	public class Allocation {

		// individual allocation
		public Individual b() {
			// This is always an individual allocation; in the SDK it can also be a team one, whose
			// individual value throws.
			return new Individual();
		}
	}

	public class Individual {

		// bytes allocated
		public long a() {
			return allocated;
		}
	}
}
