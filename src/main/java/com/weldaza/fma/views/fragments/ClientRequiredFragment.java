package com.weldaza.fma.views.fragments;

import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.UserSession;

/**
 * This base Fragment checks on resume whether the client may access the screen.
 */
public abstract class ClientRequiredFragment extends RecyclerListFragment
{
	@Override
	public void onResume()
	{
		super.onResume();

		// Guests go to the default screen. Other users go to account activation when verification
		// is required and they are not verified. Otherwise onAccessDenied is called.
		if (!getApp().getSessionManager().isGuest())
		{
			// navigate to the Activate Fragment when the user is not verified, unless the derived class
			// does not require a login
			if (requiresLogin() && !isClientVerified())
			{
				((MainNavigationActivity) getActivity()).navigateToTabClass(ActivateAccountFragment.class.getName());
			}
			else
			{
				onAccessDenied();
			}
		}
		else
		{
			((MainNavigationActivity) getActivity()).navigateToDefaultScreen();
		}
	}

	@Override
	protected void initEmptyView(View view)
	{
		super.initEmptyView(view);
		// show the message specified by the derived class in the empty view:
		View emptyView = getEmptyView();
		// Only a TextView empty view receives the message. Any other view is left as it is.
		if (emptyView != null && emptyView instanceof TextView)
		{
			((TextView) emptyView).setText(getEmptyMessageId());
		}
	}

	/**
	 * This method verifies whether there is a current user and that user is verified.
	 *
	 * @return <code>true</code> if the user is already verified,
	 * or <code>false</code> otherwise.
	 */
	private boolean isClientVerified()
	{
		// A missing user counts as not verified.
		return UserSession.getUser() != null && UserSession.getUser().isVerified();
	}

	/**
	 * Override this method to decide whether Derived classes should require a verified login.
	 * Returning false skips the verification check.
	 * Default is <code>true</code>.
	 *
	 * @return <code>true</code> or <code>false</code>.
	 */
	protected boolean requiresLogin()
	{
		return true;
	}


	/**
	 * Override this method to return the Empty Message specified on the derived class.
	 */
	protected int getEmptyMessageId()
	{
		return R.string.empty_message;
	}

	/**
	 * Called on resume when the client is not a guest and passes the verification check.
	 */
	protected abstract void onAccessDenied();

}
