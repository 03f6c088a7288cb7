/*
 * First registration page, where the player picks an avatar from ten close-up images. Clicking an
 * image goes through onClick to setSelected, which writes the chosen avatar's name into the
 * application-wide RegisterPlayerRequest and shows its full image. When the image is clicked, the
 * full image cross-fades using two stacked views; when the choice is restored, it swaps without
 * animation. refresh reads the stored username and avatar back from that same request, defaulting
 * to dwarf, so it needs onCreateView to have run first. The page always reports itself as Valid.
 */
package com.renbetro.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.util.Enums;
import com.renbetro.android.view.RegistrationPageView;
import com.renbetro.android.view.RegistrationPagerView;

public class RegistrationPage1Fragment extends AbstractRegistrationPageFragment implements View.OnClickListener {
	
	private ImageView[] mImageChars;
	/**
	 * Ordinal of the selected Enums.AvatarImage; -1 means nothing is selected yet, so the first
	 * setSelected call always takes the "changed" branch.
	 */
	private int mSelected = -1;
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;
	private ImageView mImageSelected1;
	private ImageView mImageSelected2;
	private TextView mTextSelected;
	
	public static RegistrationPage1Fragment getFragment(RegistrationPageView page, RegistrationPagerView pagerView)
	{
		RegistrationPage1Fragment fragment = new RegistrationPage1Fragment();
		fragment.setPage(page);
		fragment.setPager(pagerView);
		return fragment;
	}
	
	public RegistrationPage1Fragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
    	View view = inflater.inflate(R.layout.fragment_registration_page1, container, false);
 
    	mImageSelected1 = (ImageView)view.findViewById(R.id.img_selected_1);
    	mImageSelected2 = (ImageView)view.findViewById(R.id.img_selected_2);
    	mTextSelected = (TextView)view.findViewById(R.id.text_character);
    	// Array index i must match Enums.AvatarImage ordinal i: the loop below, onClick and
    	// setSelected all translate between the two by position.
    	mImageChars = new ImageView[]
    	{
    		(ImageView)view.findViewById(R.id.img_char1),
    		(ImageView)view.findViewById(R.id.img_char2),
    		(ImageView)view.findViewById(R.id.img_char3),
    		(ImageView)view.findViewById(R.id.img_char4),
    		(ImageView)view.findViewById(R.id.img_char5),
    		(ImageView)view.findViewById(R.id.img_char6),
    		(ImageView)view.findViewById(R.id.img_char7),
    		(ImageView)view.findViewById(R.id.img_char8),
    		(ImageView)view.findViewById(R.id.img_char9),
    		(ImageView)view.findViewById(R.id.img_char10)
    	};
    	
    	for (int i = 0; i < mImageChars.length; i++)
    	{
    		ImageView imageView = mImageChars[i];
    		// Indexes values() directly, so the enum must have at least ten constants or this
    		// throws.
    		imageView.setImageResource(Enums.AvatarImage.values()[i].getCloseupImageId());
    		imageView.setOnClickListener(this);
    	}
    	
    	return view;
    }

	
	@Override
	public void refresh()
	{
		// Guards against calls made before the fragment is attached, when getActivity() would be
		// null.
		if (isAdded())
		{
			RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
			String name = player.getUsername();
			name = name == null ? "" : name;
			mTextSelected.setText(name);
			
			String val = player.getAvatar();
			Enums.AvatarImage avatar = Enums.AvatarImage.get(val);
			// An unknown or missing avatar name falls back to dwarf, and that choice is then
			// written back to the player by setSelected.
			avatar = avatar == null ? Enums.AvatarImage.dwarf : avatar;
			setSelected(avatar.ordinal(), false);
		}
	}
	
	/**
	 * Selects avatar ordinal selected, e.g. 2 for the third image, and stores
	 * values()[2].getName() on the player. If the selection is unchanged, nothing is stored and
	 * only the non-animated case redraws the image.
	 */
	private void setSelected(int selected, boolean animate)
	{
		if (selected != mSelected)
		{
			// Captured before mSelected is overwritten, but not read afterwards in this method.
			Enums.AvatarImage oldSelected = mSelected != -1 ? Enums.AvatarImage.values()[mSelected] : null;
			mSelected = selected;
			final Enums.AvatarImage avatar = Enums.AvatarImage.values()[mSelected];
			RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
			player.setAvatar(avatar.getName());
			
			if (animate)
			{
				// Stops any cross-fade still running so its listener does not overwrite the image
				// after the new one starts.
				if (mFadeInAnimation != null)
				{
					mFadeInAnimation.cancel();
					mFadeOutAnimation.cancel();
				}
				
				mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.character_fade_in);
				mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.character_fade_out);
				mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation)
					{
						// mImageSelected2 is the overlay that fades in with the new avatar while
						// mImageSelected1 fades out beneath it.
						mImageSelected2.setImageResource(avatar.getFullImageId());
						mImageSelected2.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Once the fade finishes, the new image moves to the base view and the
						// overlay is hidden, ready for the next change.
						mImageSelected1.setImageResource(avatar.getFullImageId());
						mImageSelected1.setVisibility(View.VISIBLE);
						mImageSelected2.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
					
				});
				
				mImageSelected2.startAnimation(mFadeInAnimation);
				mImageSelected1.startAnimation(mFadeOutAnimation);
			}
			else
			{
				mImageSelected1.setImageResource(avatar.getFullImageId());
				mImageSelected1.setVisibility(View.VISIBLE);
				mImageSelected2.setVisibility(View.INVISIBLE);
			}
			
			// Clears every highlight; the single selected one is set again after this block.
			for (ImageView imageView: mImageChars)
			{
				imageView.setSelected(false);
			}
		}	
		else if(!animate)
		{
			Enums.AvatarImage avatar = Enums.AvatarImage.values()[mSelected];
			mImageSelected1.setImageResource(avatar.getFullImageId());
		}
		
		// Runs on both branches, so the current choice is highlighted even when the selection did
		// not change.
		mImageChars[mSelected].setSelected(true);
	}

	@Override
	public Enums.Status validate()
	{
		return Enums.Status.Valid;
	}

	@Override
	public Enums.Status isValid()
	{
		return Enums.Status.Valid;
	}

	@Override
	public void onClick(View view)
	{
		// Finds the clicked view by identity; its index is the avatar ordinal.
		for (int i = 0; i < mImageChars.length; i++)
		{
			if (view == mImageChars[i])
			{
				setSelected(i, true);
				break;
			}
		}
	}

}
