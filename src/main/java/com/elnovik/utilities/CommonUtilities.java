/*
 * Static helpers that the app's screens call for small shared jobs: converting dp and sp sizes,
 * building styled Spannable captions for clusters, comments and soapbox entries, opening articles,
 * videos and profiles, saving read and read-later state, and deciding whether push registration
 * must be redone. The class keeps no state of its own. It reads flags from SharedPreference, such
 * as externalBrowserEnabled, skipToSiteEnabled and registered_app_ver, and gets text direction
 * from ElnoVikApplication.isHebrewApp. A tap on an item runs onRelatedItemClicked, then
 * markArticleAsRead, then updateRelatedItem, then notifyItemWasReadToServer, before a video
 * player, custom tab or ItemViewActivity is started. Several methods cast their Context to
 * Activity, so those need an Activity context.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.WebViewActivity;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.Topic;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.ReportItemOpenedTask;
import com.elnovik.tasks.ReportItemSharedTask;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.views.NoUnderlineClickableSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.HttpUrl;

public final class CommonUtilities {
	/**
	 * Log tag used by saveReadLater. It is public and non-final, so any caller can reassign it.
	 */
	public static String TAG = "CommonUtils";
	
	/**
	 * Notify server that an article was shared.
	 * @param url the url of the shared article
	 */
	public static void notifyShareToServer(Context context, String url) {
		// The task is handed the context in its constructor and runs with the URL as its only
		// argument.
		new ReportItemSharedTask(context).execute(url);
	}

	/**
	 * Report "Item was read event" to server.
	 * @param url
	 */
	public static void notifyItemWasReadToServer(Context context, String url, long itemID) {
		// ReportItemOpenedTask.canReportItem decides per itemID whether a report goes out, so
		// repeated calls for one item are filtered there. The task itself receives the URL, not
		// the ID.
		if (ReportItemOpenedTask.canReportItem(itemID)) {
			new ReportItemOpenedTask(context).execute(url);
		}
	}
	
	/**
	 * Change screen density independent pixel val to raw pixel val
	 * @param context
	 * @param val
	 */
	public static int getSizeInDp(Context context, int val) {
	    Resources r = context.getResources();
	    // Despite the name, the result is raw pixels. applyDimension scales the dp value by the
	    // display density and Math.round snaps it to an int, e.g. 20 dp at density 2.0 gives 40
	    // px.
	    int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, r.getDisplayMetrics()));
	    return px;
	}
	
	/**
	 * Change screen density independent pixel (sp) val to raw pixel (px) val
	 * @param context
	 * @param val
	 */
	public static int getSizeInSp(Context context, int val) {
		Resources r = context.getResources();
		// Works like getSizeInDp but in sp, so the user's font scale is included. For example, 14
		// sp with scaledDensity 3.3 gives 46.2, which rounds to 46 px.
		int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, val, r.getDisplayMetrics()));
		return px;
	}

	/**
	 * Generate a random int
	 */
	public static int randInt(int min, int max) {
	    // A new Random is created on every call. Both ends of the range are inclusive: min 3 and
	    // max 5 give nextInt(3) + 3, which is 3, 4 or 5. If max is below min, the bound is zero or
	    // negative and nextInt throws IllegalArgumentException.
	    Random rand = new Random();

	    // nextInt is normally exclusive of the top value,
	    // so add 1 to make it inclusive
	    int randomNum = rand.nextInt((max - min) + 1) + min;

	    return randomNum;
	}
	
	
	/**
	 * Builds a two-line label: the cluster's comment count, then the localized word for comments.
	 * Only the count is enlarged, to twice the normal size. A count of 12 gives "12\n<comments>"
	 * with characters 0 to 2 scaled.
	 */
	public static Spannable getCommentsCountText(Context context, LatestComment item) {
		String commentsString = context.getString(R.string.comments);
		int bigTextSize = 2;
		
		String text = String.valueOf(item.getMaxCommentsInCluster());
		String result = text + "\n" + commentsString;
		
		Spannable resultSpannable=new SpannableString(result);
		// INCLUSIVE_EXCLUSIVE means text inserted at the start of the count joins the enlarged
		// span, while text added at its end does not.
		resultSpannable.setSpan(new RelativeSizeSpan(bigTextSize), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		return resultSpannable;
	}
	
	/**
	 * Builds the source caption for a cluster: the shown item's source plus how many other items
	 * cover the story. viewType 1 switches to the compact form, and every other value gives the
	 * worded form.
	 */
	public static String getSourcesString(Context context, Clusters cluster, int viewType) {
		if (viewType == Constants.MODE_COLLAPSED){
			return getSourcesStringCollapsed(cluster);
		}
		
		boolean isHebrew = 	ElnoVikApplication.isHebrewApp();
		final String more = context.getString(R.string.and);
		// RLM (right-to-left mark) and PDF (pop directional formatting) keep the digits and Latin
		// source names in the right visual order inside Hebrew text.
		final char RLM = '\u200f';
		final char PDF = '\u202c';

		StringBuilder stringBuilder = new StringBuilder();
		if (isHebrew) {
			stringBuilder.append(RLM);
		}
		stringBuilder.append(cluster.getShowedItem().getAssociatedSource());

		// A single item gets no suffix. With two items, English reads "<source> and 1 other",
		// while Hebrew uses the word for one instead of a number, so its pattern has no %d. With
		// three or more, e.g. a count of 4, English gives "<source> and 3 others".
		if (cluster.getMaxItemsCount() > 1) {
			if (cluster.getMaxItemsCount() == 2) {
				String other = context.getString(R.string.other);
				if (isHebrew) {
					String one = context.getString(R.string.one);
					stringBuilder.append(RLM).append(" ").append(more).append(" ").append(other).append(" ").append(one).append(PDF);
				} else {
					stringBuilder.append(" ").append(more).append(" %d ").append(other);
				}
			} else {
				if (isHebrew) {
					stringBuilder.append(RLM).append(" ").append(more).append(" %d").append(PDF);
				} else {
					stringBuilder.append(" ").append(more).append(" %d");
				}

				stringBuilder.append(" ").append(context.getString(R.string.others));
			}
		}
		// The builder holds a format pattern, and the argument is the number of other items (count
		// minus one). When the pattern has no %d, as for a single item or the Hebrew two-item
		// case, the extra argument is ignored.
		return String.format(stringBuilder.toString(), cluster.getMaxItemsCount() - 1);
	}
	
	/**
	 * Compact form used for viewType 1. A count of 3 gives "<source> + 2", and a count of 1 gives
	 * just the source. In RTL mode the whole string is wrapped by toRTL.
	 */
	public static String getSourcesStringCollapsed(Clusters cluster) {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(cluster.getShowedItem().getAssociatedSource());
		if (cluster.getMaxItemsCount() > 1) {
			stringBuilder.append(" + %d");
		}
		
		String result = String.format(stringBuilder.toString(), cluster.getMaxItemsCount()-1);
		if (isRTL()){
			result = toRTL(result);
		}
		return result;
	}
	
	/**
	 * Wraps s in RLM and PDF only when the app runs right-to-left. Otherwise s is returned
	 * unchanged.
	 */
	public static String safeMark(String s) {
		if (isRTL()) {
			return Constants.RLM_STRING.concat(s).concat(Constants.PDF_STRING);
		} else {
			return s;
		}
	}
	
	/**
	 * Puts the given directional mark in front and always closes with PDF, whatever mark is
	 * passed.
	 */
	public static String markAs(String s, String mark) {
		return mark.concat(s).concat(Constants.PDF_STRING);
	}
	
	/**
	 * Builds "<source>  •  <relative time>" with a separate colour for each part. With
	 * customCaption the item's own source is used. Otherwise the cluster caption from
	 * getSourcesString is used with the given viewType.
	 */
	public static Spannable getMetadataText(Context context, boolean customCaption, RelatedItems relatedItem, int sourceColor, int dateColor, int viewType) {
		boolean isHebrew = 	ElnoVikApplication.isHebrewApp();

	    String time = "  \u2022  " + DateTimeUtil.getFormatedTime(relatedItem.getPublicationDate()) ;
	    String source;
	    if (customCaption) {
	    	source = relatedItem.getAssociatedSource();
		} else {
			source = getSourcesString(context, relatedItem.clusters,viewType);
		}

	    // Each part is wrapped on its own before they are joined. The colour span offsets below
	    // come from the wrapped lengths, so they cover the marks too.
	    if (isHebrew) {
	    	time = Constants.RLM_STRING + time + Constants.PDF_STRING;
	    	source = Constants.RLM_STRING + source + Constants.PDF_STRING;
	    }

	    Spannable text = new SpannableString(source + time);
	    // The source span runs from 0 to the source length, and the date span starts exactly where
	    // it ends, so the two colours split the text with no gap or overlap.
	    text.setSpan(new ForegroundColorSpan(sourceColor), 0, source.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    text.setSpan(new ForegroundColorSpan(dateColor), source.length(), source.length() + time.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    return text;
	}
	

	/**
	 * Returns metadata span that will display entry author name and
	 * the relative timestamp of the entry.
	 * Also sets the name of the author as a clickable, bold span.
	 * @param entry
	 * @param ctx
	 */
	public static Spannable getSoapboxMetadata(final SoapboxEntry entry,
			final Context ctx) {
		// Result layout: the bold, coloured, clickable name, a space, an optional badge image
		// padded by spaces, then the time suffix in its own colour. A null or empty display name
		// becomes "", so markAs always receives a non-null string.
		String dispName = entry.displayName;
		if (TextUtils.isEmpty(dispName)) {
			dispName = "";
		}
		
		String dateStamp = DateTimeUtil.getFormatedTime(entry.postTime);
		
		String timeSuffix = " \u2022  " + dateStamp;
		
		//safety measures for hebrew names
		String name;
		// Name and time are each wrapped in RLM or LRM plus PDF, so a name in the other script
		// does not reorder the bullet and time around it.
		if (isRTL()) {
			name = CommonUtilities.markAs(dispName, Constants.RLM_STRING);
			timeSuffix = CommonUtilities.markAs(timeSuffix, Constants.RLM_STRING);
		}else{ //mark as LRM
			name = CommonUtilities.markAs(dispName, Constants.LRM_STRING);
			timeSuffix = CommonUtilities.markAs(timeSuffix, Constants.LRM_STRING);
		}
		
		Drawable badge = null;
		// A badge is looked up only when profiles are supported and the entry has at least one
		// badge. Otherwise badge stays null and no image is inserted.
		if (UserProfileManager.isSupported()) {
			if (entry.badges != null && !entry.badges.isEmpty()) {
			    UserProfileManager badgesManager = UserProfileManager.getInstance(ctx);
			    badge = badgesManager.getCommentBadgeDrawable(entry.badges);
			}	
		}
		
		// Both flags are computed here and captured by the click span, so what a tap does is fixed
		// when the text is built, not when it is tapped.
		final boolean commenterHasProfile = UserProfileManager.hasBadgeOfType(entry.badges, Badge.TYPE_READER);
		final boolean isUsersComment = SoapboxManager.isEntryOwnerOfAnyNetwork(entry);
		
		int metadataTextColor = ContextCompat.getColor(ctx, R.color.comment_metadata_display_name);
		int timeColor = ContextCompat.getColor(ctx, R.color.comment_metadata_time);
		
		// Bold and color displayed name
		final SpannableStringBuilder metadata = new SpannableStringBuilder();
		// start is 0 here because the builder is empty. start and end are reused below for the
		// badge and time ranges.
		int start = metadata.length();
		metadata.append(name);
		int end = metadata.length();
		
		//Create a span that will be used to style our displayed name.
		StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		
		//Style the name.
		metadata.setSpan(boldSpan, start,
                end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		metadata.setSpan(new ForegroundColorSpan(metadataTextColor), start,
				end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		NoUnderlineClickableSpan c = new NoUnderlineClickableSpan() {

			@Override
			public void onClick(View widget) {
				if (!UserProfileManager.isSupported()) {
					return;
				}
				// Authors with a reader badge, and entries owned by the current user on any
				// network, open the profile screen. Everyone else gets the no-profile dialog.
				if (commenterHasProfile || isUsersComment) {
					Intent profileIntent = CommonUtilities.generateUserProfileIntent(ctx,entry);
					ctx.startActivity(profileIntent);
				} else {
					createAndShowNoProfileDialog(ctx);
				}
			}
		};
		// The span is set before the trailing space is appended, so the clickable range is exactly
		// the marked name.
		metadata.setSpan(c, 0, metadata.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		metadata.append(" ");
		
		// The badge is drawn by an ImageSpan laid over a single placeholder space, with a space on
		// each side. ImageSpan sizes itself from the drawable's bounds, which are set to a 20 dp
		// square in pixels, e.g. 60 px at density 3.0.
		if (badge != null) {
			metadata.append(" ");
			//We will use a span to position the badge in the middle
			//of the metadata text.
			
			start = metadata.length();
			metadata.append(" ");
			end = metadata.length();
			
			int size = CommonUtilities.getSizeInDp(ctx, 20);
			badge.setBounds(0, 0, size, size);
			
			//Create a span that will display the badge image.
			ImageSpan imageSpan = new ImageSpan(badge, ImageSpan.ALIGN_BASELINE);
			
			metadata.setSpan(imageSpan, start,
					end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			metadata.append(" ");
		}
		
		
		// The time suffix is appended last and gets only a colour span, so tapping it does
		// nothing.
		start = metadata.length();
		metadata.append(timeSuffix);
        end = metadata.length();
		metadata.setSpan(new ForegroundColorSpan(timeColor), start,
				end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return metadata;
	}
	
	/**
	 * Returns metadata span that will display comment author name and
	 * the relative timestamp of the comment.
	 * Also sets the name of the author as a clickable, bold span.
	 * @param comment
	 * @param ctx
	 */
	public static Spannable getCommentMetadataText(final Comment comment,
			final Context ctx) {
		
		// Uses the same layout as getSoapboxMetadata, plus an optional " > <parent name>" link
		// between the badge and the time. When isReply() is true, the parent's name is read
		// without a null check, so a reply must have a non-null parent.
		String timeSuffix = " \u2022  " + DateTimeUtil.getFormatedTime(comment.getTime());
		String dispName = comment.getDisplayName();
		String reply = "";
		if (comment.isReply()) {
			reply = " > " + comment.getParent().getDisplayName();
		}
		
		//safety measures for hebrew names
		String name;
		// reply is marked even when it is empty, so afterwards it is never empty. The later
		// getParent() check is what decides whether the reply link is added.
		if (isRTL()) {
			name = CommonUtilities.markAs(dispName, Constants.RLM_STRING);
			timeSuffix = CommonUtilities.markAs(timeSuffix, Constants.RLM_STRING);
			reply = CommonUtilities.markAs(reply, Constants.RLM_STRING);
		}else{ //mark as LRM
			name = CommonUtilities.markAs(dispName, Constants.LRM_STRING);
			timeSuffix = CommonUtilities.markAs(timeSuffix, Constants.LRM_STRING);
			reply = CommonUtilities.markAs(reply, Constants.LRM_STRING);
		}
		
		Drawable badge = null;
		if (UserProfileManager.isSupported()) {
			if (comment.badges != null && !comment.badges.isEmpty()) {
			    UserProfileManager badgesManager = UserProfileManager.getInstance(ctx);
			    badge = badgesManager.getCommentBadgeDrawable(comment.badges);
			}	
		}
		
		final boolean commenterHasProfile = UserProfileManager.hasBadgeOfType(comment.badges, Badge.TYPE_READER);
		// The null check on the parent lets a top-level comment still build its metadata. The flag
		// is then captured by the reply span's click handler.
		final boolean replyCommenterHasProfile = comment.getParent() != null
				&& UserProfileManager.hasBadgeOfType(comment.getParent().badges, Badge.TYPE_READER);
		
		int metadataTextColor = ContextCompat.getColor(ctx, R.color.comment_metadata_display_name);
		int timeColor = ContextCompat.getColor(ctx, R.color.comment_metadata_time);
		
		// Bold and color displayed name
		final SpannableStringBuilder metadata = new SpannableStringBuilder();
		int start = metadata.length();
		metadata.append(name);
		int end = metadata.length();
		
		//Create a span that will be used to style our displayed name.
		StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		
		//Style the name.
		metadata.setSpan(boldSpan, start,
                end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		metadata.setSpan(new ForegroundColorSpan(metadataTextColor), start,
				end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		NoUnderlineClickableSpan c = new NoUnderlineClickableSpan() {

			@Override
			public void onClick(View widget) {
				if (!UserProfileManager.isSupported()) {
					return;
				}
				// Unlike the soapbox version, only the reader badge opens the profile here. The
				// current user's own comment without that badge also gets the dialog.
				if (commenterHasProfile) {
					Intent profileIntent = CommonUtilities.generateUserProfileIntent(ctx,comment);
					ctx.startActivity(profileIntent);
				} else {
					createAndShowNoProfileDialog(ctx);
				}
			}
		};
		metadata.setSpan(c, 0, metadata.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		metadata.append(" ");
		
		if (badge != null) {
			metadata.append(" ");
			//We will use a span to position the badge in the middle
			//of the metadata text.
			
			start = metadata.length();
			metadata.append(" ");
			end = metadata.length();
			
			int size = CommonUtilities.getSizeInDp(ctx, 20);
			badge.setBounds(0, 0, size, size);
			
			//Create a span that will display the badge image.
			ImageSpan imageSpan = new ImageSpan(badge, ImageSpan.ALIGN_BASELINE);
			
			metadata.setSpan(imageSpan, start,
					end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			metadata.append(" ");
		}
		
		// The reply part is bold and coloured like the name. It has its own click span, which
		// opens the parent author's profile when that author has a reader badge.
		if (!TextUtils.isEmpty(reply) && comment.getParent()!= null) {
			start = metadata.length();
			metadata.append(reply);
			end = metadata.length();
			
			//insert reply link
			metadata.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
	                end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			metadata.setSpan(new ForegroundColorSpan(metadataTextColor), start,
					end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			NoUnderlineClickableSpan linkSpan = new NoUnderlineClickableSpan() {

				@Override
				public void onClick(View widget) {
					if (!UserProfileManager.isSupported()) {
						return;
					}
					if (replyCommenterHasProfile) {
						Intent profileIntent = CommonUtilities.generateUserProfileIntent(ctx,comment.getParent());
						ctx.startActivity(profileIntent);
					} else {
						createAndShowNoProfileDialog(ctx);
					}
				}
			};
			metadata.setSpan(linkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			metadata.append(" ");
			
		}
		
		start = metadata.length();
		metadata.append(timeSuffix);
        end = metadata.length();
		metadata.setSpan(new ForegroundColorSpan(timeColor), start,
				end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return metadata;
	}
	
	/**
	 * Shows a one-button message saying the author has no profile. AlertDialog needs an Activity
	 * context to get a window to attach to.
	 */
	private static void createAndShowNoProfileDialog(final Context ctx) {
		AlertDialog dialog = new AlertDialog.Builder(ctx).
                setPositiveButton(ctx.getString(
                        R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).setMessage(R.string.no_profile).create();

        dialog.show();
	}	
	
	/**
	 * Inverse of the sp conversion: 48 px with scaledDensity 3.0 gives 16 sp. The result is not
	 * rounded.
	 */
	public static float pixelsToSp(Context context, float px) {
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return px/scaledDensity;
	}
	
	/**
	 * Reverse the elements of an integer array
	 */
	public static void reverse(int[] array) {
		// Swaps from both ends toward the middle, in place. {1,2,3,4,5} swaps indices 0 and 4,
		// then 1 and 3, and leaves index 2. Empty and one-element arrays are not changed, and null
		// throws.
		int i = 0;
		int j = array.length - 1;
		int tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}
	
	/**
	 * Reverse the elements of a long array
	 */
	public static void reverse(long[] array) {
		// Same in-place swap as the int version, for long arrays.
		int i = 0;
		int j = array.length - 1;
		long tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}
	
	/**
	 * Generic version for object arrays. The references are swapped and the elements themselves
	 * are not touched.
	 */
	public static <T> void reverse(T[] array) {
        int i = 0;
        int j = array.length - 1;
        T tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

	/**
	 * Redirect to site.
	 * 
	 * @param relatedItem
	 *            the related item to redirect to
	 * @param context
	 *            the activity's instance
	 * 
	 */
	public static void redirectToSite(RelatedItems relatedItem, Context context) {
		// When offline, nothing is opened: a long toast asks the user to check the connection and
		// a network-error event is logged.
		if (NetworkUtil.isNetworkAvailable(context)) {
			Intent intent = null;
			// externalBrowserEnabled sends the URI to the system handler through ACTION_VIEW.
			// Otherwise WebViewActivity gets the title, uri and associatedSource extras.
			if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
				Uri uri = Uri.parse(relatedItem.getUri());
				intent = new Intent(Intent.ACTION_VIEW, uri);
			} else {
				intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("title", relatedItem.getTitle());
				intent.putExtra("uri", relatedItem.getUri());
				intent.putExtra("associatedSource",
						relatedItem.getAssociatedSource());
			}

			// The analytics event is logged before the activity starts, so it is recorded even if
			// startActivity throws because no app handles the URI.
			EventParameter p1 = EventParameter.from("Source",
					relatedItem.associatedSource);
			AnalyticsManager.log("Item opened from summary view directly redirect to site", p1);
			
			context.startActivity(intent);

		} else {
			Toast.makeText(context,
					context.getString(R.string.check_internet_connection_), Toast.LENGTH_LONG).show();
			AnalyticsManager.log("Network error reported");
		}
	}

	/**
	 * Share an article
	 * 
	 * @param context
	 *            the activity's instance
	 * @param relatedItem
	 *            the related item to share
	 */
	public static void shareArticle(Context context, RelatedItems relatedItem,
			String sharedFrom) {
		// args holds the title, URI and source, in that order. ShareLogic receives the URI first,
		// then the title, and the source is not passed on.
		String[] args = new String[] { relatedItem.getTitle(),
				relatedItem.getUri(), relatedItem.getAssociatedSource() };
		AnalyticsManager.log("User tapped the 'share' button in the summary view");
		EventParameter itemTypeEvent = null;
		EventParameter sharedFromParamter= null;
		// Photo type 4 is labelled Video in analytics and everything else Article. getPhoto() must
		// be non-null.
		itemTypeEvent = EventParameter.from("Item type",
				relatedItem.getPhoto().getType() == Constants.VIDEO ? "Video" : "Article");
		sharedFromParamter = EventParameter.from("Shared from", sharedFrom);
		ShareLogic shareLogic = new ShareLogic(context, args[1], args[0], relatedItem.itemID);
		shareLogic.share(itemTypeEvent,sharedFromParamter);
	}

	/**
	 * With externalBrowserEnabled the URL goes to the system ACTION_VIEW handler. Otherwise
	 * CustomTabActivityHelper opens it, which needs an Activity because context is cast. The
	 * web-view analytics event is logged only in the second case.
	 */
	public static void readArticle(Context context, final String url) {
		if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} else {
			CustomTabActivityHelper.readArticle((Activity) context, url);

			AnalyticsManager.log("Item opened in web view");
		}
	}

	public static void readArticle(Context context, final RelatedItems relatedItem) {
		if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
			Uri uri = null;
			// Sources whose name contains that literal substring get referral query parameters
			// appended to the URI, joined with "/?". Other sources open the URI unchanged. This
			// happens only on the external-browser path.
			if (relatedItem.getAssociatedSource().contains("Sun")) {
				uri = Uri.parse(relatedItem.getUri().concat("/?utm_source=elnovik&utm_medium=referral&utm_campaign=elnovik"));
			} else {
				uri = Uri.parse(relatedItem.getUri());
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} else {
			CustomTabActivityHelper.readArticle((Activity) context, relatedItem);

			AnalyticsManager.log("Item opened in web view");

		}

	}

	/**
	 * Builds the more-coverage intent, keyed by the cluster ID and the shown item's ID, but does
	 * not start it. showVideos is passed on as bundle_key_is_video and also chooses which
	 * analytics event is logged.
	 */
	public static Intent goToMoreCoverage(Context context, boolean showVideos, Clusters cluster) {
		Intent intent = new Intent(context, CoverageVideoFeedActivity.class);
		intent.putExtra("bundle_cluster_id", cluster.getId());
		intent.putExtra("bundle_rel_item_id", cluster.getShowedItem()
				.getItemID());
		
		String event = "User tapped on more coverage";
		if (showVideos) {
			event = "User tapped on the videos button";
		}
		intent.putExtra("bundle_key_is_video",showVideos);
		AnalyticsManager.log(event);
		return intent;
	}

	public static void playVideo(Context context, String url) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		AnalyticsManager.log("Video item opened");
		// The open event is logged before the null check, so a null URL still counts as an opened
		// video but starts nothing.
		if (url != null) {
			intent.putExtra("VIDEO_URL", url);
			context.startActivity(intent);
		}
	}	
	
	/**
	 * Marks the cluster and the related item as read. A null item or null cluster only leaves a
	 * Crashlytics breadcrumb and returns, so callers need not check first.
	 */
	public static void markArticleAsRead(final Context context, RelatedItems rel) {
		if (rel == null) {
			FirebaseCrashlytics.getInstance().log("relatedItem is null while marking article as read");
			return;
		}
		if (rel.clusters == null) {
			FirebaseCrashlytics.getInstance().log("cluster is null while marking article as read");
			return;
		}

		Clusters cluster = rel.clusters;
		// The cluster row is written only the first time the cluster is read, so repeated calls do
		// not rewrite it. The item update below runs every time and does its own check.
		if (!cluster.isClusterRead()) {
			cluster.setClusterRead(true);
			ClusterDBAdapter.getInstance(context).updateCluster(cluster.getClusterID());
		}

		CommonUtilities.updateRelatedItem(context, cluster.getClusterID(), rel);
	}

	/**
	 * The read side effects run once per item. The isSourceRead flag guards the database update,
	 * the server report and the metadata row, so a second call for the same item does nothing.
	 */
	private static void updateRelatedItem(Context context, long clusterID, RelatedItems rel) {
		if (rel == null) {
			FirebaseCrashlytics.getInstance().log("relatedItem is null with cluster id "+clusterID);
			return;
		}
		
		if (!rel.isSourceRead()) {
			rel.setSourceRead(true);
			RelatedItemDBAdapter.getInstance(context).updateRelatedItem(rel);
			CommonUtilities.notifyItemWasReadToServer(context, rel.getUri(),
					rel.itemID);

			// The metadata row sets read to true, keeps the item's current read-later flag and
			// stores the current locale's language, so a saved item stays saved after it is read.
			ItemMetadata item = new ItemMetadata();
			item.setClusterID(clusterID);
			item.setItemId(rel.getItemID());
			item.setRead(true);
			item.setReadLater(rel.isReadLater());
			item.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
			ItemMetaDataDbAdapter metadataAdapter = ItemMetaDataDbAdapter
					.getInstance(context);
			metadataAdapter.addReadItem(item, false);
		}
	}

	/**
	 * save a read later article for later time
	 * 
	 * @param context
	 * @param relatedItem
	 *            the related item that we want to save
	 */

	public static void saveReadLater(Context context, RelatedItems relatedItem) {
		// This overload writes metadata without a cluster ID or read flag and leaves the cluster's
		// read-later state alone. Use the overload with delete when the cluster must follow.
		ItemMetadata item = new ItemMetadata();
		item.setItemId(relatedItem.getItemID());
		item.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
		item.setReadLater(true);
		
		relatedItem.setReadLater(true);
		
		RelatedItemDBAdapter.getInstance(context).updateRelatedItem(relatedItem);
		ItemMetaDataDbAdapter metadataAdapter = ItemMetaDataDbAdapter
				.getInstance(context);
		metadataAdapter.addReadItem(item, true);

		// setPackage limits the broadcast to this app's own receivers. Receivers get the item's ID
		// under the itemID key.
		Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");
		intent.putExtra("itemID", relatedItem.itemID);
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
	
	/**
	 * Toggles read-later for an item and its cluster: delete=true unsaves it and delete=false
	 * saves it. relatedItem.clusters must be non-null. The metadata row always has read set to
	 * false.
	 */
	public static void saveReadLater(Context context, boolean delete, RelatedItems relatedItem) {
		ItemMetadata item = new ItemMetadata();
		Clusters cluster = relatedItem.clusters;
		item.setClusterID(cluster.clusterID);
		item.setItemId(relatedItem.getItemID());
		item.setRead(false);
		item.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
		
		if (delete) {
			item.setReadLater(false);
			relatedItem.setReadLater(false);
			// The item's flag is cleared before readLaterCount() is read, and the cluster flag is
			// cleared only when that count is 0.
			LogUtils.LOGI(TAG, "Number of read later items "+cluster.readLaterCount());
			if (cluster.readLaterCount() == 0){
				//if there is no more read later items for this cluster, 
				//mark cluster read later as false.
				cluster.setReadLater(false);
			} 
		} else {
			//user saved an article.
			relatedItem.setReadLater(true);
			item.setReadLater(true);
			cluster.setReadLater(true);
			AnalyticsManager.log("Used saved an item", EventParameter
					.from("Source", relatedItem.associatedSource),
					EventParameter.from("Primary topic of item",
							cluster.getTopicName()));
		}
		
		// The three stores are written after all in-memory flags have changed. Then the same
		// package-local broadcast as in the other overload is sent.
		RelatedItemDBAdapter.getInstance(context).updateRelatedItem(relatedItem);
		ClusterDBAdapter.getInstance(context).updateCluster(relatedItem.clusters);
		ItemMetaDataDbAdapter metadataAdapter = ItemMetaDataDbAdapter
				.getInstance(context);
		metadataAdapter.addReadItem(item, true);

		Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");
		intent.putExtra("itemID", relatedItem.itemID);
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
	/**
	 * Returns the version of the app
	 *
	 * @param context
	 */
	public static int getAppVersion(Context context) {
		// Looking up the app's own package is not expected to fail, so NameNotFoundException is
		// rethrown as an unchecked exception rather than returned as a sentinel.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns the version name of the app
	 *
	 * @param context
	 */
	public static String getAppVersionName(Context context) {
		// Same lookup as getAppVersion, but returns the versionName string instead of the numeric
		// code.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * 
	 * @param option - int to check index input
	 * @param arr - the array in which we search 
	 * @return the index int
	 */
	public static int getIndex(int option, int[] arr) {
		// Returns the last index that holds option, or 0 when it is absent, which looks the same
		// as a match at index 0. {5,7,5} with 5 gives 2, and with 9 gives 0.
		int index = 0;

		for (int i = 0; i < arr.length; i++) {
			if (option == arr[i]) {
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Load registration ID from shared preferences
	 *
	 * @param context
	 */
	public static String getRegistrationId(Context context) {
		// An empty string tells the caller to register again: either no ID is stored, or the
		// stored one belongs to another app version.
		String registrationId = SharedPreference.readString(
				"gcm_reg_id", "");
		if (registrationId.isEmpty()) {
			LogUtils.LOGI("GCM", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = SharedPreference.readInteger(
				"registered_app_ver", Integer.MIN_VALUE);
		// The Integer.MIN_VALUE default makes a missing stored version count as a mismatch.
		// shouldRegisterForGCM defaults to the current version instead, so there a missing one
		// counts as a match.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			LogUtils.LOGI("GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}	
	
	/**
	 * index for long array
	 * 
	 * @param option
	 * @param arr
	 */
	public static int getIndex(long option, long[] arr) {
		// Same last-match, default-0 rule as the int version. startItemViewActivity uses it to
		// find the tapped item's position.
		int index = 0;
		for (int i = 0; i < arr.length; i++) {
			if (option == arr[i]) {
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Builds a path from topic names: sorted ignoring case, each URL-encoded, joined by "/".
	 * {"World","arts"} gives "arts/World", and an empty list gives "". Duplicate names are kept.
	 */
	public static String getMyTopicUrl(List<Topic> topicList) {
		List<String> topicNamesList = new ArrayList<String>();
		for (Topic topic : topicList) {
			String topicName = topic.getTopicName();
			topicNamesList.add(topicName);
		}
		
		Collections.sort(topicNamesList, new Comparator<String>() {
			
			@Override
			public int compare(String lhs, String rhs) {
			    return lhs.compareToIgnoreCase(rhs);
			}
		});
		
		String res = "";
		int size = topicNamesList.size();
		for (int i = 0; i < size; i++) {
			String encoded = UrlEncoder.encode(topicNamesList.get(i));
			res += encoded;
			if (i < size - 1) {
				res += "/";
			}
		}
		
		return res;
	}
	
	/**
	 * Always wraps str with RLM and PDF, unlike safeMark, which does so only in RTL mode.
	 */
	public static String toRTL(String str) {
		return Constants.RLM_STRING + str + Constants.PDF_STRING;
	}
	
	public static boolean isRTL(){
		return ElnoVikApplication.isHebrewApp();
	}
	
	/**
	 * isActivityDestroyed - Internal method to check if the given activity is destroyed
	 *
	 *
	 * We use this method to make sure the activity is not destroyed before we can perform
	 * calls to it
	 *
	 * @param context
	 * 			The activity to check
	 *
	 * @return boolean true / false
	 * 			True if destroyed, false otherwise
	 */
	public static boolean isActivityDestroyed(Activity context){
		// Delegates to Activity.isDestroyed, so the argument must be a non-null Activity.
		return context.isDestroyed();
	}
	
	/**
	 * A null cluster or null item list gives Collections.emptyList(), which cannot be modified.
	 * Otherwise the result is a new list of the item IDs in cluster order.
	 */
	public static List<Long> generateItemsIds(Clusters clusters) {
		if (clusters == null || clusters.getRelatedItems() == null) {
			return Collections.emptyList();
		} else {
			List<RelatedItems> relItemsForCluster = clusters.getRelatedItems();
			List<Long> relatedItemIds = new ArrayList<Long>(
					relItemsForCluster.size());
			for (int j = 0; j < relItemsForCluster.size(); j++) {
				RelatedItems relItem = relItemsForCluster.get(j);
				relatedItemIds.add(Long.valueOf(relItem.itemID));
			}
			return relatedItemIds;
		}
	}
	
	/**
	 * Returns a new array holding all of a followed by all of b: {1,2} and {3} give {1,2,3}.
	 * Neither input is changed, and a null input throws.
	 */
	public static long[] concatArrays(long[] a, long[] b) {
	    int aLen = a.length;
	    int bLen = b.length;
	    long[] c= new long[aLen+bLen];
	    System.arraycopy(a, 0, c, 0, aLen);
	    System.arraycopy(b, 0, c, aLen, bLen);
	    return c;
	}
	
	/**
	 * Passes the entry's author network ID, network and display name to the general overload.
	 */
	public static Intent generateUserProfileIntent(Context ctx, SoapboxEntry entry) {
		return generateUserProfileIntent(ctx,
				entry.authorNetworkID, entry.authorNetwork,
				entry.displayName);
	}
	
	/**
	 * Passes the comment's author network ID, network and display name to the general overload.
	 */
	public static Intent generateUserProfileIntent(Context ctx, Comment comment) {
		return generateUserProfileIntent(ctx,
				comment.getAuthorNetworkID(), comment.getAuthorNetwork(),
				comment.getDisplayName());
	}
	
	/**
	 * Builds the profile intent and logs a profile-opened event from Comments that records whether
	 * this is the current user. The event is logged when the intent is built, whether or not the
	 * caller starts it.
	 */
	public static Intent generateUserProfileIntent(Context ctx, String authorNetworkID,
			String authorNetwork, String displayName) {
		Intent profileIntent = new Intent(ctx, UserProfileActivity.class);
    	profileIntent.putExtra("bundle_username",
    			authorNetworkID);
    	profileIntent.putExtra("bundle_network_name",
    			authorNetwork);
    	profileIntent.putExtra("bundle_display_name",
    			displayName);
		boolean isCurrentUser = CommentsManager.isCurrentUser(authorNetworkID);
		AnalyticsManager.log("User profile opened", EventParameter.from("From",
                "Comments"),
                EventParameter.from("Self", isCurrentUser));

    	return profileIntent;
	}
	
	/**
	 * Routes the current user to their own profile when seen_up_tut is set and they are logged in.
	 * Otherwise it returns the profile-creation screen.
	 */
	public static Intent generateUserProfileIntent(Activity ctx) {
		boolean isLogged = CommentsManager.isLoggedIn();
		Intent profileIntent;
	    CommentsManager.getInstance(ctx);
		CommentsManager.isLoggedInAnonymously();
		// Every call that takes the else branch sets seen_up_tut, so a later call while logged in
		// reaches the profile.
		if (SharedPreference.readBoolean("seen_up_tut",false) && isLogged) {
			profileIntent = new Intent(ctx, UserProfileActivity.class);
			profileIntent.putExtra("bundle_display_name",
					CommentsManager.getCurrentDisplayName());
			profileIntent.putExtra("bundle_username",
					CommentsManager.getUserName());
			profileIntent.putExtra("bundle_network_name",
					CommentsManager.getNetworkName());
			// Only this path adds bundle_server_key. Intents built from comments or soapbox
			// entries do not.
			profileIntent.putExtra("bundle_server_key",
					CommentsManager.getServerKey());
			boolean isCurrentUser = CommentsManager
					.isCurrentUser(CommentsManager.getUserName());
			AnalyticsManager.log("User profile opened", EventParameter.from(
					"From", "Summary"),
					EventParameter.from("Self", isCurrentUser));

		} else {
			//whatever we do, mark that user has seen the tutorial
			//so we don't bother them again with it.
			SharedPreference.writeBoolean("seen_up_tut", true);

			profileIntent = new Intent(ctx, CreateUserProfileActivity.class);
		}

		return profileIntent;
	}
	
	public static String getAndroidUniqueID(Context ctx) {
		// Returns the Settings.Secure ANDROID_ID string for this device.
		return Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
	}

	public static String getShortAppName(Context ctx) {
		// String.replace removes every occurrence of " News" in the app name, not only a trailing
		// one.
		return ctx.getResources().getString(R.string.app_name).replace(" News", "");
	}
	
	public static void setSidePadding(View v, int padding) {
		// Sets equal left and right padding, in pixels, and keeps the current top and bottom
		// padding.
		v.setPadding(padding, v.getPaddingTop(), padding, v.getPaddingBottom());
	}
	
	public static boolean isAdType(int viewType) {
		// True exactly when viewType is in Constants.adViewTypes.
		if (Constants.adViewTypes.contains(viewType)) {
			return true;
		} else {
			return false;
		}
	}

	public static String getAppURL(Context context) {
		final String APP_URL_FORMAT = "https://market.android.com/details?id=%1$s";

		// %1$s is the first format argument, which is the package name.
		return String.format(APP_URL_FORMAT, context.getPackageName());
	}
	
	public static CharSequence getLandingPage(Context context) {
		// The app config's URL is used first. When it is null or empty, the stored
		// IOS_CONFIG_LADNING_PAGE value is used, and "" when that is missing too. The application
		// context must be a ElnoVikApplication.
		String appURLConfig = ((ElnoVikApplication) context.getApplicationContext()).getAppConfig().getAppURL();
		if (TextUtils.isEmpty(appURLConfig)) {
			appURLConfig = SharedPreference.readString(
					"IOS_CONFIG_LADNING_PAGE","");
		}
		
		return appURLConfig;
	}
	
	public static Uri ResourceToUri(Context context, int resId) {
		Resources res = context.getResources();
		return Uri.parse("android.resource://" + res.getResourcePackageName(resId)
				+ "/" + res.getResourceTypeName(resId)
				+ "/" + res.getResourceEntryName(resId));
	}
	
	/**
	 * The checks run in order and the first decisive one wins. Missing Play services, or a user
	 * logged in neither normally nor silently, gives false. A changed app version or a stored
	 * dev_hash of -1 gives true. Anything else gives false.
	 */
	public static boolean shouldRegisterForGCM(Context context) {
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			LogUtils.LOGI("GCM", "Should not register for GCM ");
			return false;
		}
		if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) {
			return false;
		}
		int currentVersion = getAppVersion(context);
		// Because the default is currentVersion, a missing stored version does not by itself
		// trigger registration.
		if (currentVersion != SharedPreference.readInteger("registered_app_ver", currentVersion)) {
			LogUtils.LOGI("GCM", "New app version detected, re-registering for gcm");
			return true;
		}
		// The default -2 differs from -1, so only an explicitly stored -1 counts as an invalid
		// hash.
		if (SharedPreference.readLong("dev_hash", -2L) == -1L) {
			LogUtils.LOGI("GCM", "Invalid deviceHash, re-registering for gcm");
			return true;
		}
		LogUtils.LOGI("GCM", "Already registered with register id (regid)");
		return false;
	}
	
	/**
	 * A tap has three outcomes. Photo type 4 marks the item read and plays its URI as a video.
	 * skipToSiteEnabled with non-proprietary content calls readArticle only. Anything else marks
	 * the item read, then opens either the source site or ItemViewActivity.
	 */
	public static void onRelatedItemClicked(Context context, RelatedItems relatedItem, Clusters cluster,
			long[] itemIds, boolean showingCluster) {
		if (relatedItem.getPhoto().getType() == Constants.VIDEO) {
			String url = relatedItem.getUri();
			markArticleAsRead(context, relatedItem);
			playVideo(context, url);
		} else if (SharedPreference.readBoolean("skipToSiteEnabled", false) && !relatedItem.proprietaryContent) {
			readArticle(context, relatedItem);
		} else {
			markArticleAsRead(context, relatedItem);
			if (shouldNavigateToUrl(relatedItem)) {
				CustomTabActivityHelper.readArticle((Activity) context, relatedItem);
			} else {
				startItemViewActivity(context, relatedItem, -1L, itemIds, showingCluster);
			}
		}
	}
	
	// Saved items older than 30 days are opened at the source site.
	private static boolean shouldNavigateToUrl(RelatedItems relatedItem) {
		// Age is measured from publicationDate through DateTimeUtil.daysSince, not from when the
		// item was saved. Items not saved for later always go to ItemViewActivity.
		return relatedItem.isReadLater() && DateTimeUtil.daysSince(relatedItem.publicationDate) >= Constants.READ_LATER_FRESHNESS_THRESHOLD_DAYS;
	}
	
	public static void startItemViewActivity(Context context, RelatedItems relatedItem, long commentId,
			long[] itemIds, boolean showingCluster) {
		// A commentId of -1 means no comment target and adds no extra. If the item is not in
		// itemIds, getIndex gives 0 and the screen gets index 0. context must be an Activity
		// because the result comes back through startActivityForResult.
		Intent intent = new Intent(context, ItemViewActivity.class);
		if (commentId != -1L) {
			intent.putExtra("bundle_comment_id", commentId);
		}
		intent.putExtra("bundle_key_id", itemIds);
		intent.putExtra("bundle_index", getIndex(relatedItem.getItemID(), itemIds));
		intent.putExtra("bundle_rel_item_id", relatedItem.getItemID());
		intent.putExtra("bundle_showing_cluster", showingCluster);
		((Activity) context).startActivityForResult(intent, Constants.ITEMVIEW_REQ_CODE);
	}
	
	/**
	 * Follows the same rule as the soapbox name span. A reader badge, or an entry owned by the
	 * user on any network, opens the profile; otherwise the no-profile dialog appears. Nothing
	 * happens when profiles are unsupported.
	 */
	public static void handleAvatarClick(final Context ctx, SoapboxEntry entry) {
		if (!UserProfileManager.isSupported()) {
			return;
		}
		final boolean isPublicProfilePage = UserProfileManager.hasBadgeOfType(entry.badges, Badge.TYPE_READER);
		final boolean isUsersComment = SoapboxManager.isEntryOwnerOfAnyNetwork(entry);
		 
		 if (isPublicProfilePage || isUsersComment) {
			 ctx.startActivity(generateUserProfileIntent(ctx, entry));
		 } else {
			 AlertDialog dialog = new AlertDialog.Builder(ctx).
	                    setPositiveButton(ctx.getString(
	                            R.string.ok),
	                            new DialogInterface.OnClickListener() {

	                                @Override
	                                public void onClick(DialogInterface dialog,
	                                        int which) {
	                                    dialog.dismiss();
	                                }
	                            }).setMessage(R.string.no_profile).create();

	            dialog.show();
		 }
	}
	
	/**
	 * Reads the asset as UTF-8 text in a single read of available() bytes. Any IOException, such
	 * as a missing asset, is printed and null is returned.
	 */
	public static String loadFromAsset(Context context, String asset) {
		String json = null;
		try {
			InputStream is = context.getAssets().open(asset);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}
	
	/**
	 * Writes the bitmap as PNG to cache/images/shared_image.png and replaces any earlier file of
	 * that name. PNG is lossless, so the quality value 100 has no effect. Failures are printed,
	 * not thrown.
	 */
	public static void saveBitmapToInternalCache(Context context, Bitmap bmp) {
		//Write file
		String filename = "shared_image.png";

		//Default is local cache.
		File dir_image = new File(context
				.getCacheDir(), "images");
		// mkdirs creates the images folder on first use. It returns false when the folder already
		// exists, and that result is not checked.
		dir_image.mkdirs();
		
		try {
			File file = new File(dir_image + "/" + filename);
			FileOutputStream stream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null list gives an empty array, and a null element throws NullPointerException when
	 * unboxed. {3L, 9L} gives {3, 9}.
	 */
	public static long[] listToPrimitive(List<Long> list) {
		if (list == null) {
			return new long[0];
		}
		final long[] result = new long[list.size()];

		for (int ii = 0; ii < list.size(); ii++) {
			result[ii] = list.get(ii).longValue();
		}

		return result;
	}

	public static String getInstallerName(Context context) {
		try {
			// Two known installer package names map to display labels. Any other installer, a null
			// installer such as for a sideloaded install, or an exception gives "".
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			if ("com.android.vending".equals(installer)) {
				return "PlayStore";
			} else if ("com.amazon.venezia".equals(installer)) {
				return "Amazon Appstore";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Get the app hashtag
	 * 
	 * @param ctx The context to use
	 * 
	 * @return the app hashtag in this format "#[app_name]"
	 */
	public static String getAppNameHashTag(Context ctx){
		// Lowercases the app name and turns spaces into underscores, so "My App" gives "#my_app".
		String appnameHashtag = new StringBuilder().append("#").append(ctx.getString(R.string.app_name).toLowerCase().replace(" ", "_")).toString();
		return appnameHashtag;
	}
	
	/**
	 * Trims both ends using Character.isWhitespace and returns a subSequence, so a Spanned input
	 * keeps its spans. "  ab \n" gives "ab", and an all-whitespace input gives an empty sequence.
	 */
	public static CharSequence trim(CharSequence s) {
        int start = 0;

        int len = s.length();
        int end = len;

        while ((start < end) && Character.isWhitespace(s.charAt(start))) {
            start++;
        }

        while ((end > start) && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }

        return s.subSequence(start, end);
    }
	
	/**
	 * Get the country ISO code for the user
	 * @param context the application context
	 * @return the two letter country ISO code
	 */
	public static String getUserCountryCode(Context context) {
		// Tries the SIM country first, then the network country, and accepts a value only if it is
		// exactly two characters. The result is lowercased with Locale.US so it does not depend on
		// the device language. The network value is skipped on CDMA phones. Any exception, or no
		// usable code, gives "Unknown".
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) { // sim country code is available
				return simCountry.toLowerCase(Locale.US);
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		}
		catch (Exception e) { 
		}
		return "Unknown";
	}
	
	public static String addURLParameter(String strUrl, String name, String value) {
		// HttpUrl.parse returns null for anything that is not a well-formed http or https URL, and
		// then newBuilder throws, so callers must pass such a URL. The builder adds and encodes
		// the parameter only when name and value are both non-empty. Otherwise the URL comes back
		// re-serialized and unchanged.
		HttpUrl url = HttpUrl.parse(strUrl);
		HttpUrl.Builder builder = url.newBuilder();
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
			builder.addQueryParameter(name, value);
		}
		return builder.build().toString();
	}
	
	/**
	 * 
	 * @param context
	 * @return true if gyroscope sensor is found, false otherwise
	 */
	public static boolean hasGyroscope(final Context context) {
		// check if sensor is found
		try {
			// Returns false when there is no gyroscope, when the sensor service is null, or when
			// the lookup throws.
			final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			final Sensor              sensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (sensor != null) {
				return true;
			}
		} catch (Exception e) {
			//Sometimes an exception is thrown here.
			return false;
		}
		return false;
	}
}
