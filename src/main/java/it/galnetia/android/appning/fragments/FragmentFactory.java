/*
 * Builds fragments from enum constants. Each FragmentSet constant overrides newInstance to create
 * a fresh fragment, and newFragment just forwards to the given constant. Because newInstance is
 * abstract, every constant must supply its own body. A new screen needs a constant and a matching
 * override.
 */
package it.galnetia.android.appning.fragments;

public class FragmentFactory {
	
	/**
	 * Each call returns a new fragment, never a shared one. A null argument throws
	 * NullPointerException.
	 */
	public static AbstractFragment newFragment(FragmentSet fragment) {
        return fragment.newInstance();
    }
	
	public enum FragmentSet {
		
		/**
		 * Each constant carries the name of the fragment class it creates.
		 */
		CheckInPeopleFragment {
			@Override
			public AbstractFragment newInstance() {
				return new CheckInPeopleFragment();
			}
		},
		SeekPeopleFragment {
			@Override
			public AbstractFragment newInstance() {
				return new SeekPeopleFragment();
			}
		},
		ProfiloUtenteFragment {
			@Override
			public AbstractFragment newInstance() {
				return new ProfiloUtenteFragment();
			}
		},
		ProfiloUtenteEditFragment {
			@Override
			public AbstractFragment newInstance() {
				return new ProfiloUtenteEditFragment();
			}
		},
		FavouriteUsersFragment {
			@Override
			public AbstractFragment newInstance() {
				return new FavouriteUsersFragment();
			}
		},
		BlockedUsersFragment {
			@Override
			public AbstractFragment newInstance() {
				return new BlockedUsersFragment();
			}
		},
		ChatFragment {
			@Override
			public AbstractFragment newInstance() {
				return new ChatFragment();
			}
		},
		InviteUsersFragment {
			@Override
			public AbstractFragment newInstance() {
				return new InviteUsersFragment();
			}
		},
		SettingsFragment {
			@Override
			public AbstractFragment newInstance() {
				return new SettingsFragment();
			}
		},
		CreditsFragment {
			@Override
			public AbstractFragment newInstance() {
				return new CreditsFragment();
			}
		},
		CheckInPlacesFragment {
			@Override
			public AbstractFragment newInstance() {
				return new CheckInPlacesFragment();
			}
		},
		PlacesListFragment {
			@Override
			public AbstractFragment newInstance() {
				return new PlacesListFragment();
			}
		},
		PeopleInPlaceFragment {
			@Override
			public AbstractFragment newInstance() {
				return new PeopleInPlaceFragment();
			}
		},
		DropBombFragment {
			@Override
			public AbstractFragment newInstance() {
				return new DropBombFragment();
			}
		},
		PremiumFragment {
			@Override
			public AbstractFragment newInstance() {
				return new PremiumFragment();
			}
		},
		GalleryGridFragment {
			@Override
			public AbstractFragment newInstance() {
				return new GalleryGridFragment();
			}
		},
		ImageViewerFragment {
			@Override
			public AbstractFragment newInstance() {
				return new ImageViewerFragment();
			}
		},
		ChooseNicknameFragment {
			@Override
			public AbstractFragment newInstance() {
				return new ChooseNicknameFragment();
			}
		},
		/**
		 * This override is package-private, like the abstract method, unlike the public ones
		 * above; it creates the fragment in the same way.
		 */
		ShowUserInMapFragment {
			@Override
			AbstractFragment newInstance() {
				return new ShowUserInMapFragment();
			}
		};

		/**
		 * Package-private, so outside code can only create fragments through newFragment.
		 */
		abstract AbstractFragment newInstance();
	}
}
