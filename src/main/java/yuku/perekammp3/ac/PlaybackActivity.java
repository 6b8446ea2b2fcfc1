/*
 * Lists the audio files in the recording folder, plays them through a bound playback service, and
 * offers actions on each file: rename, delete, share, open-with, cloud upload, and appending new
 * audio to an existing mp3. onCreate scans the folder into PlaybackEntry objects, starts a
 * background thread that fills in their durations, and binds both the record and playback
 * services. A play request made before the playback service connects waits in playQueue. While an
 * entry is loaded, the field playing, the PlayerStub and a 16 ms polling handler keep the position
 * label, seek bar and A-B loop in step, and updateBottombarDisplay redraws the control bar after
 * each state change.
 */
package yuku.perekammp3.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.hiqrecorder.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.io.FilenameUtils;

import yuku.afw.App;
import yuku.afw.storage.Preferences;
import yuku.afw.widget.EasyAdapter;
import yuku.iconcontextmenu.IconContextMenu;
import yuku.mp3recorder.mediafilehack.MediaFileHack;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.br.ConnectivityChangeReceiver;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.config.Cloud;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.PlaybackEntry;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.UploadEntry;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.PlaybackService;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.tracking.Tracker;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.DurationGetter;
import yuku.perekammp3.util.FilenameDisplay;
import yuku.perekammp3.util.Formats;
import yuku.perekammp3.util.RecordServiceHelper;
import yuku.perekammp3.util.ShareFileUtil;
import yuku.perekammp3.util.TemplateKt;
import yuku.perekammp3.util.Views;
import yuku.perekammp3.widget.PlaybackSeekBar;

/**
 * Implements the icon context menu listener so that the menu opened by a single click reports back
 * to onIconContextItemSelected, with the item's adapter position passed as info.
 */
public class PlaybackActivity extends BaseActivity implements IconContextMenu.IconContextItemSelectedListener {
	static final String TAG = PlaybackActivity.class.getSimpleName();

	/**
	 * The playback operations this activity relies on; onServiceConnected casts the bound
	 * PlaybackService to this type, so every call goes to the service. Positions and durations are
	 * in milliseconds, and getDuration can return C.TIME_UNSET, which callers check before using
	 * it as a seek bar maximum.
	 */
	public interface PlayerStub {
		void reset();

		void start();

		void pause();

		void prepare();

		boolean isPlaying();

		void seekTo(long positionMs);

		void removeListener(Player.EventListener listener);

		void addListener(Player.EventListener listener);

		void setAudioStreamType(int audioStreamType);

		void setDataSource(File file) throws IOException;

		long getCurrentPosition();

		long getDuration();

		float getSpeed();

		void setSpeed(float speed);
	}

	/**
	 * The constant names are stored as strings under Prefkey.list_sortby and read back with
	 * valueOf. If a constant is renamed, a stored preference no longer parses, and onCreate
	 * quietly keeps the order that listFiles produced.
	 */
	public enum SortOption {
		createdDesc,
		createdAsc,
		nameAsc,
		nameDesc,
		sizeAsc,
		sizeDesc,
	}

	View root;

	TextView lPosition;
	PlaybackSeekBar seekbar;
	RecyclerView lsRecordings;
	TextView lNoRecordings;

	Button bAB;
	Button bRewind;
	ImageButton bPause;
	Button bForward;
	ImageButton bRepeat;
	ImageButton bSpeed;

	/**
	 * Null until the playback service connects, and null again after it disconnects; play()
	 * refuses to start while it is null.
	 */
	@Nullable
	PlayerStub player;
	/**
	 * Set from the record service binder and cleared on disconnect; appendOne checks it for null
	 * before starting a recording into an existing file.
	 */
	@Nullable
	RecordService rs;

	RecordingListAdapter adapter;
	/**
	 * The row whose file equals this one is drawn bold in the accent colour; renameOne updates it
	 * so the highlight follows a renamed file.
	 */
	@Nullable
	File lastPlayedFile;
	/**
	 * Created by listFiles for the scanned entries. onBindViewHolder pushes on-screen entries into
	 * its priority list, and onDestroy asks it to stop.
	 */
	DurationTask durationTask;
	/**
	 * One Toast is reused, so a second long press changes the text of the same toast instead of
	 * creating another.
	 */
	Toast tooltip;
	/**
	 * Read once when the activity is constructed; it decides which date getDate returns, both for
	 * row labels and for date sorting.
	 */
	final FilenameDisplay.DisplayFilenamesAsOption displayFilenamesAsOption = FilenameDisplay.DisplayFilenamesAsOption.fromString(Preferences.getString(R.string.pref_displayFilenamesAs_key, R.string.pref_displayFilenamesAs_default));

	/**
	 * The entry currently loaded in the player, whether playing or paused; null when nothing is
	 * loaded. Most controls return early while it is null.
	 */
	@Nullable
	PlaybackEntry playing;
	/**
	 * Holds an entry whose play request came before the service connected; onServiceConnected
	 * takes only one entry from it.
	 */
	final Queue<PlaybackEntry> playQueue = new LinkedList<>();
	/**
	 * Cleared while the user drags the seek bar, so the polling handler, play and completion code
	 * do not move the thumb under the finger.
	 */
	boolean maySetProgress = true;
	/**
	 * True only while an entry is actively playing. The phone listener pauses or resumes only when
	 * it is set, so a pause the user made is never undone by a call ending.
	 */
	boolean autoPauseWhenCalling = false;
	/**
	 * When set, a finished entry restarts itself instead of moving on to its nextToPlay.
	 */
	boolean repeatModeOn;
	ActionMode actionMode;

	/**
	 * Cached by handleEntrySelectionChange so that onPrepareActionMode can show rename, open-with
	 * and append only when exactly one entry is selected.
	 */
	int actionModeSelectedItemCount;

	/**
	 * Non-null exactly while the lock is held; enable and disable check it, so repeated calls do
	 * nothing extra.
	 */
	PowerManager.WakeLock proximityWakeLock;

	/**
	 * Holds the displayed PlaybackEntry list. The same objects are shared with DurationTask, the
	 * selection flags and the nextToPlay chain, so other code updates a row by changing an entry's
	 * fields and then calling notifyDataSetChanged.
	 */
	class RecordingListAdapter extends RecyclerView.Adapter<ViewHolder> {
		final List<PlaybackEntry> recordings = new ArrayList<>();

		{
			// Stable ids come from adapterId, which listFiles sets to 1000 plus the entry's index
			// in the first scan. The ids stay attached to their entries through sorting and
			// removal.
			setHasStableIds(true);
		}

		@Override
		public long getItemId(final int position) {
			return recordings.get(position).adapterId;
		}

		@Override
		public int getItemCount() {
			return recordings.size();
		}

		/**
		 * Clears every nextToPlay link that points at the removed entry first, so a multi-play
		 * chain never moves on to a deleted file. Callers still call notifyDataSetChanged
		 * themselves.
		 */
		public void remove(@NonNull final PlaybackEntry entry) {
			for (PlaybackEntry e : recordings) {
				if (e.nextToPlay == entry) e.nextToPlay = null;
			}
			recordings.remove(entry);
		}

		public PlaybackEntry getItem(final int position) {
			return recordings.get(position);
		}

		public void setData(final List<PlaybackEntry> _recordings) {
			recordings.clear();
			recordings.addAll(_recordings);
			notifyDataSetChanged();
		}

		/**
		 * Each option builds a comparator. Date options compare the dates chosen by
		 * displayFilenamesAsOption, name options ignore case, and size options compare sizes
		 * explicitly rather than subtracting them. A null option leaves the order unchanged but
		 * still refreshes the list.
		 */
		public void sortBy(final SortOption sort) {
			Comparator<PlaybackEntry> comparator = null;

			if (sort == SortOption.createdDesc) {
				comparator = (e1, e2) -> (e2.getDate(displayFilenamesAsOption).compareTo(e1.getDate(displayFilenamesAsOption)));
			} else if (sort == SortOption.createdAsc) {
				comparator = (e1, e2) -> (e1.getDate(displayFilenamesAsOption).compareTo(e2.getDate(displayFilenamesAsOption)));
			} else if (sort == SortOption.nameAsc) {
				comparator = (e1, e2) -> (e1.getFile().getName().compareToIgnoreCase(e2.getFile().getName()));
			} else if (sort == SortOption.nameDesc) {
				comparator = (e1, e2) -> (e2.getFile().getName().compareToIgnoreCase(e1.getFile().getName()));
			} else if (sort == SortOption.sizeAsc) {
				// Sizes 300 and 1200 give -1, so the 300-byte file comes first. Equal sizes give 0
				// and keep their current relative order, because Collections.sort is stable.
				comparator = (e1, e2) -> (e1.getSize() < e2.getSize() ? -1 : e1.getSize() > e2.getSize() ? 1 : 0);
			} else if (sort == SortOption.sizeDesc) {
				comparator = (e1, e2) -> (e1.getSize() < e2.getSize() ? 1 : e1.getSize() > e2.getSize() ? -1 : 0);
			}

			if (comparator != null) {
				Collections.sort(recordings, comparator);
			}

			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new ViewHolder(getLayoutInflater().inflate(R.layout.item_recording, parent, false));
		}

		/**
		 * Fills one row from its entry and also does side work: it queues the entry for a duration
		 * lookup, and on the first bind it looks up the upload identifier and caches it on the
		 * entry so later binds skip the lookup.
		 */
		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			final PlaybackEntry entry = recordings.get(position);

			// date/time
			final FilenameDisplay.FormatResult fr = FilenameDisplay.format(PlaybackActivity.this, entry.getFile().getName(), entry.getDate(displayFilenamesAsOption), false);
			holder.lDate.setText(fr.line1);
			if (TextUtils.isEmpty(fr.line2)) {
				holder.lTime.setVisibility(View.GONE);
			} else {
				holder.lTime.setVisibility(View.VISIBLE);
				holder.lTime.setText(fr.line2);
			}

			// Both branches set the typeface and colour, because rows are recycled and would
			// otherwise keep the highlight of a different file.
			if (entry.getFile().equals(lastPlayedFile)) {
				holder.lDate.setTypeface(Typeface.DEFAULT_BOLD);
				holder.lDate.setTextColor(ResourcesCompat.getColor(getResources(), R.color.accent, getTheme()));
			} else {
				holder.lDate.setTypeface(Typeface.DEFAULT);
				holder.lDate.setTextColor(0xffffffff);
			}

			// duration
			if (entry.durationInMs != C.TIME_UNSET) {
				// durationInMs is cut to whole seconds; for example 65,400 ms is passed on as 65.
				// Until DurationTask fills it in, the value is C.TIME_UNSET and a placeholder is
				// shown.
				holder.lDuration.setText(Formats.formatDuration(entry.durationInMs / 1000));
			} else {
				holder.lDuration.setText("––");
			}

			// The file extension is appended after the size only when the formatted display name
			// does not already include it.
			StringBuilder size = new StringBuilder(Formats.formatOutputSize(PlaybackActivity.this, entry.getSize()));
			if (!fr.extensionIsIncluded) {
				size.append(' ').append(FilenameUtils.getExtension(entry.getFile().getName()));
			}
			holder.lSize.setText(size);

			holder.bPlay.setTag(entry);
			holder.bPlay.setOnClickListener(bPlay_click);
			// An idle row hides the inline button but keeps its space. bPlay_click acts only for
			// the entry in playing, so only the loaded row's button does anything.
			if (entry.state == PlaybackEntry.STATE_IDLE) {
				holder.bPlay.setVisibility(View.INVISIBLE);
			} else if (entry.state == PlaybackEntry.STATE_PLAYING) {
				holder.bPlay.setVisibility(View.VISIBLE);
				holder.bPlay.setImageResource(R.drawable.btn_inline_pause_off);
			} else if (entry.state == PlaybackEntry.STATE_PAUSED) {
				holder.bPlay.setVisibility(View.VISIBLE);
				holder.bPlay.setImageResource(R.drawable.btn_inline_play);
			}

			// The cast relies on the root of item_recording being a FrameLayout, which provides
			// the setForeground used for the selection overlay.
			final FrameLayout itemView = (FrameLayout) holder.itemView;

			if (entry.selected) {
				itemView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.item_recording_fg_selected, getTheme()));
			} else {
				itemView.setForeground(null);
			}

			// Every bind pushes the entry into DurationTask's priority list, so rows on screen get
			// their duration before rows off screen.
			if (durationTask != null) {
				durationTask.addPriorityEntry(entry);
			}

			// upload status
			final FileIdentifier cachedFi;
			if (entry.hasCachedFi()) {
				cachedFi = entry.getCachedFi();
			} else { // look up the identifier and cache it
				cachedFi = UploadService.findFileIdentifierFromFile(entry.getFile(), U.getRecordingDir());
				entry.setCachedFi(cachedFi);
			}
			// With no identifier, the file has no upload record at all, so the text and both cloud
			// icons are hidden.
			if (cachedFi == null) {
				holder.tUploadStatus.setVisibility(View.GONE);
				holder.imgDropboxStatus.setVisibility(View.GONE);
				holder.imgGdriveStatus.setVisibility(View.GONE);
			} else {
				// dropbox has priority on the status text
				final boolean dropboxUsesText = cloudStatusHelper(cachedFi._id, Cloud.Dropbox,
					holder.imgDropboxStatus, holder.tUploadStatus,
					R.drawable.ic_dropbox_queue, R.drawable.ic_dropbox_wait, R.drawable.ic_dropbox_error, R.drawable.ic_dropbox_ok,
					true
				);
				// Gdrive may write the shared status text only when Dropbox did not already use
				// it, so the single text view never shows both clouds at once.
				cloudStatusHelper(cachedFi._id, Cloud.Gdrive,
					holder.imgGdriveStatus, holder.tUploadStatus,
					R.drawable.ic_gdrive_queue, R.drawable.ic_gdrive_wait, R.drawable.ic_gdrive_error, R.drawable.ic_gdrive_ok,
					!dropboxUsesText
				);
			}

			// The position is read at click time rather than at bind time, because items can move
			// after binding; NO_POSITION means the row is on its way out, so the click is dropped.
			// The AdapterView-style listeners are reused with a null parent.
			itemView.setOnClickListener(view -> {
				final int pos = holder.getAdapterPosition();
				if (pos == RecyclerView.NO_POSITION) return;

				lsRecordings_itemClick.onItemClick(null, holder.itemView, pos, getItemId(pos));
			});
			itemView.setOnLongClickListener(view -> {
				final int pos = holder.getAdapterPosition();
				if (pos == RecyclerView.NO_POSITION) return false;

				return lsRecordings_itemLongClick.onItemLongClick(null, holder.itemView, pos, getItemId(pos));
			});
		}

		/** Returns true if the status text view now shows the upload progress or an error. */
		private boolean cloudStatusHelper(
			final long file_id,
			final Cloud.Base cloud,
			final ImageView imgCloudStatus,
			final TextView lCloudStatus,
			final int resIdQueue,
			final int resIdWait,
			final int resIdError,
			final int resIdOk,
			final boolean canUseTextView
		) {
			// No upload entry for this file and cloud means the file was never queued there, so
			// the icon is hidden, and so is the text if this cloud may use it.
			final UploadEntry ue = InternalDb.get().getUploadEntryByFileId(file_id, cloud);
			if (ue == null) {
				if (canUseTextView) {
					lCloudStatus.setVisibility(View.GONE);
				}
				imgCloudStatus.setVisibility(View.GONE);

				return false;
			} else {
				switch (ue.status) {
					case queued: {
						if (canUseTextView) {
							lCloudStatus.setVisibility(View.GONE);
						}
						imgCloudStatus.setVisibility(View.VISIBLE);
						imgCloudStatus.setImageResource(resIdQueue);
						return false;
					}

					case started: {
						// The started state keeps its details as JSON in ue.info, parsed with the
						// app's Gson. A null result shows only the animated wait icon.
						UploadEntry.StartedInfo inf = yuku.perekammp3.App.getGson().fromJson(ue.info, UploadEntry.StartedInfo.class);

						if (inf == null) {
							if (canUseTextView) {
								lCloudStatus.setVisibility(View.GONE);
							}
							imgCloudStatus.setVisibility(View.VISIBLE);
							setAnimatedImageResource(imgCloudStatus, resIdWait);
							return false;
						}

						if (inf.waitingForCompletion) {
							imgCloudStatus.setVisibility(View.VISIBLE);
							setAnimatedImageResource(imgCloudStatus, resIdWait);
							if (canUseTextView) {
								lCloudStatus.setVisibility(View.VISIBLE);
								lCloudStatus.setText(R.string.gdrive_waiting_for_completion);
							}
							return false;
						}

						if (inf.errorKind == 0) {
							imgCloudStatus.setVisibility(View.VISIBLE);
							setAnimatedImageResource(imgCloudStatus, resIdWait);
							if (canUseTextView) {
								lCloudStatus.setVisibility(View.VISIBLE);
								// With uploadedBytes 3,000,000 and totalBytes 12,000,000, the long
								// division gives 25. A zero total is shown as 100 rather than
								// dividing by zero.
								String percent_text = (inf.totalBytes == 0 ? "100" : (inf.uploadedBytes * 100 / inf.totalBytes) + "");
								lCloudStatus.setText(TextUtils.expandTemplate(getString(R.string.dropbox_item_status_uploaded_bytes), Formats.formatOutputSize(PlaybackActivity.this, inf.uploadedBytes), percent_text));
							}
							// Returns canUseTextView so the caller learns whether this cloud now
							// occupies the text view.
							return canUseTextView;
						} else {
							imgCloudStatus.setVisibility(View.VISIBLE);
							imgCloudStatus.setImageResource(resIdError);
							if (canUseTextView) {
								lCloudStatus.setVisibility(View.VISIBLE);
								lCloudStatus.setText("Error " + inf.errorKind + ": " + inf.exceptionMessage);
							}
							return canUseTextView;
						}
					}

					case finished: {
						if (canUseTextView) {
							lCloudStatus.setVisibility(View.GONE);
						}
						imgCloudStatus.setVisibility(View.VISIBLE);
						imgCloudStatus.setImageResource(resIdOk);
						return false;
					}

					default:
						return false;
				}
			}
		}

		/**
		 * Leaves a running animation alone, so a rebind does not restart it from its first frame.
		 * Otherwise it loads the drawable, gives it explicit bounds and starts it. A resource that
		 * is not an AnimationDrawable is ignored, and the old image stays.
		 */
		private void setAnimatedImageResource(final ImageView imgCloudStatus, final int resIdWait) {
			final Drawable curr = imgCloudStatus.getDrawable();
			if (curr instanceof AnimationDrawable && ((AnimationDrawable) curr).isRunning()) return;

			final Drawable next = getResources().getDrawable(resIdWait);
			// this is going to be an animated drawable
			if (next instanceof AnimationDrawable) {
				next.setBounds(0, 0, next.getIntrinsicWidth(), next.getIntrinsicHeight());
				imgCloudStatus.setImageDrawable(next);
				((AnimationDrawable) next).start();
			}
		}
	}

	/**
	 * Looks up the row's views once when the row is inflated, so binding does no findViewById
	 * calls.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView lDate;
		final TextView lTime;
		final TextView lDuration;
		final TextView lSize;
		final ImageView imgDropboxStatus;
		final ImageView imgGdriveStatus;
		final ImageButton bPlay;
		final TextView tUploadStatus;

		public ViewHolder(final View itemView) {
			super(itemView);
			lDate = itemView.findViewById(R.id.lDate);
			lTime = itemView.findViewById(R.id.lTime);
			lDuration = itemView.findViewById(R.id.lDuration);
			lSize = itemView.findViewById(R.id.lSize);
			imgDropboxStatus = itemView.findViewById(R.id.imgDropboxStatus);
			imgGdriveStatus = itemView.findViewById(R.id.imgGdriveStatus);
			bPlay = itemView.findViewById(R.id.bPlay);
			tUploadStatus = itemView.findViewById(R.id.tUploadStatus);
		}
	}

	/**
	 * A handler that reschedules itself on the thread that created it, which is the UI thread
	 * since onCreate builds it. Each message updates the position and posts the next one 16 ms
	 * later. It reaches the activity through a SoftReference and stops rescheduling once that
	 * reference is cleared or the activity is finishing.
	 */
	static class UpdatePosition extends Handler {
		SoftReference<PlaybackActivity> activityRef;

		public UpdatePosition(final PlaybackActivity activity) {
			activityRef = new SoftReference<>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			PlaybackActivity activity = activityRef.get();
			if (activity == null) return;
			if (activity.isFinishing()) return;

			final PlayerStub p = activity.player;
			final PlaybackEntry pe = activity.playing;

			if (p != null && pe != null && p.isPlaying()) {
				final long position = p.getCurrentPosition();
				long shownPosition = position;
				// When the loop is closed and the position has reached B, it seeks back to A and
				// shows A at once. For example, with A at 10,000 ms and B at 25,000 ms, a tick
				// reading 25,010 ms seeks to 10,000 and draws 10,000.
				if (pe.ab_state == PlaybackEntry.AB_STATE_AB && position >= pe.ab_offset_end_ms) {
					p.seekTo((int) pe.ab_offset_start_ms);
					shownPosition = (int) pe.ab_offset_start_ms;
				}
				if (activity.maySetProgress) {
					activity.lPosition.setText(Formats.formatDuration(shownPosition / 1000));
					activity.seekbar.setProgress((int) shownPosition);
				}
			}

			sendEmptyMessageDelayed(0, 16);
		}
	}

	/**
	 * The order of rows in the speed popup; the list position indexes this array. A row is marked
	 * checked by exact float equality with the player's speed, so a speed not in this list checks
	 * no row.
	 */
	static final float[] PLAYBACK_PRESET_SPEEDS = new float[]{
		0.5f,
		0.6f,
		0.7f,
		0.8f,
		0.9f,
		1f,
		1.1f,
		1.2f,
		1.3f,
		1.4f,
		1.5f,
		1.75f,
		2f,
		2.5f,
		3f,
	};

	/**
	 * Registered from onStart to onStop through the app's local broadcast manager. Any change to
	 * an upload entry redraws every row, so status icons and progress text refresh.
	 */
	final BroadcastReceiver uploadEntryChangedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};

	final ServiceConnection recordServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// rs stays null until this runs, so an append attempted earlier stops at the null
			// check in appendOne.
			rs = RecordService.getService(service);
		}

		/**
		 * Called when a connection to the Service has been lost.  This typically
		 * happens when the process hosting the service has crashed or been killed.
		 * This does <em>not</em> remove the ServiceConnection itself -- this
		 * binding to the service will remain active, and you will receive a call
		 * to {@link #onServiceConnected} when the Service is next running.
		 *
		 * @param name The concrete component name of the service whose
		 *             connection has been lost.
		 */
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			rs = null;
		}
	};

	/**
	 * Initialises the service, exposes it as player, and then plays the first entry waiting in
	 * playQueue, if there is one. An "immediately play" request from onCreate waits there for the
	 * service.
	 */
	final ServiceConnection playbackServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			AppLog.d(TAG, "@@onServiceConnected " + name);
			final PlaybackService s = PlaybackService.getService(service);
			s.init();
			player = s;

			final PlaybackEntry peq = playQueue.poll();
			if (peq != null) {
				play(peq);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			AppLog.d(TAG, "@@onServiceDisconnected " + name);
			player = null;
		}
	};

	/**
	 * playbackPaused records that this listener did the pause. If a call rings and then goes
	 * off-hook, only the first of the two events pauses playback, and CALL_STATE_IDLE resumes only
	 * playback that this listener paused. Both branches also require autoPauseWhenCalling.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		AtomicBoolean playbackPaused = new AtomicBoolean(false);

		@Override
		public void onCallStateChanged(final int state, final String incomingNumber) {
			AppLog.d(TAG, "@@onCallStateChanged state=" + state);
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK: {
					if (autoPauseWhenCalling && playbackPaused.compareAndSet(false, true)) {
						// An IllegalStateException from the player is logged and ignored, because
						// there may be nothing to pause or resume.
						try {
							if (player != null) {
								player.pause();
							}
							disableProximityLockIfNeeded();
						} catch (IllegalStateException e) {
							AppLog.i(TAG, "Call started but nothing to pause", e);
						}
					}
					break;
				}
				case TelephonyManager.CALL_STATE_IDLE: {
					if (autoPauseWhenCalling && playbackPaused.compareAndSet(true, false)) {
						try {
							if (player != null) {
								player.start();
							}
							enableProximityLockIfNeeded();
						} catch (IllegalStateException e) {
							AppLog.i(TAG, "Call ended but nothing to resume", e);
						}
					}
					break;
				}
			}
		}
	};

	static final int REQCODE_share = 1;
	static final int REQCODE_open_with = 2;

	/**
	 * While the user drags, the label follows the thumb but the player is not touched. The seek
	 * happens once, on release, and only if the thumb actually moved; seekPosition stays -1
	 * otherwise.
	 */
	final SeekBar.OnSeekBarChangeListener seekbar_seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		int seekPosition = -1;

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			if (!fromUser) return;

			if (playing != null) {
				lPosition.setText(Formats.formatDuration(progress / 1000));
			}

			seekPosition = progress;
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
			seekPosition = -1;
			maySetProgress = false;
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			if (seekPosition != -1 && playing != null) {
				player.seekTo(seekPosition);
			}
			maySetProgress = true;
		}
	};

	/**
	 * On STATE_ENDED it resets the entry to idle with A-B cleared, shows the full duration on a
	 * disabled seek bar, and clears playing before choosing what comes next. Repeat mode replays
	 * the same entry; otherwise the nextToPlay chain built by the multi-select Play action
	 * continues. Only at the end of the chain is the proximity lock released.
	 */
	final Player.EventListener player_completion = new Player.DefaultEventListener() {
		@Override
		public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
			if (playbackState == Player.STATE_ENDED) {
				final PlaybackEntry pe = playing;
				if (pe == null) return;

				autoPauseWhenCalling = false;
				pe.state = PlaybackEntry.STATE_IDLE;
				pe.ab_state = PlaybackEntry.AB_STATE_A;
				adapter.notifyDataSetChanged();

				final long duration = pe.durationInMs;
				if (maySetProgress) seekbar.setProgress((int) duration);
				seekbar.setEnabled(false);
				lPosition.setText(duration == C.TIME_UNSET ? "––" : Formats.formatDuration(duration / 1000));
				playing = null;
				updateBottombarDisplay();

				if (repeatModeOn) {
					play(pe);
				} else if (pe.nextToPlay != null) {
					play(pe.nextToPlay);
				} else {
					disableProximityLockIfNeeded();
				}
			}
		}
	};

	/**
	 * Get a PendingIntent that opens the playback activity from the uploading notification.
	 */
	public static PendingIntent pendingIntentForUploadingNotification(final Context context) {
		// The data URI makes this intent differ from other PendingIntents for the same activity,
		// and FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
		final Intent intent = new Intent(context, PlaybackActivity.class)
			.setData(Uri.parse("upload_notification:1"));
		return PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static Intent createIntent() {
		return new Intent(App.context, PlaybackActivity.class);
	}

	/**
	 * onCreate compares this string with each scanned file's absolute path, so callers must pass
	 * an absolute path.
	 */
	public static Intent createIntentImmediatelyPlay(final String filename) {
		return createIntent().putExtra("immediatelyPlayFilename", filename);
	}

	/**
	 * listFiles must run before the adapter is filled, because it creates the DurationTask that
	 * onBindViewHolder feeds. The position handler and both service bindings start last, after
	 * every view they touch has been found.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_playback);

		{
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			final ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
		}

		root = findViewById(R.id.root);

		lPosition = findViewById(R.id.lPosition);
		seekbar = findViewById(R.id.seekbar);
		lsRecordings = findViewById(R.id.lsRecordings);
		lNoRecordings = findViewById(R.id.lNoRecordings);

		final View panelWarningPhoneOutput = findViewById(R.id.panelWarningPhoneOutput);
		final View panelWarningRateApp = findViewById(R.id.panelWarningRateApp);
		final TextView lWarningRateApp = panelWarningRateApp.findViewById(R.id.lWarning);
		final View bRateApp = findViewById(R.id.bRate);
		final View bCloseWarningPhoneOutput = panelWarningPhoneOutput.findViewById(R.id.bClose);
		final View bClose = panelWarningRateApp.findViewById(R.id.bClose);
		final View panelPlaybackControls = findViewById(R.id.panelPlaybackControls);

		bAB = findViewById(R.id.bAB);
		bAB.setOnClickListener(bAB_click);
		bAB.setOnLongClickListener(v -> {
			showTooltip(R.string.playback_bottombar_ab);
			return true;
		});

		bRewind = findViewById(R.id.bRewind);
		bRewind.setOnClickListener(bRewind_click);
		bRewind.setOnLongClickListener(v -> {
			showRewindDurationDialog();
			return true;
		});

		bPause = findViewById(R.id.bPause);
		bPause.setOnClickListener(bPause_click);
		bPause.setOnLongClickListener(v -> {
			showTooltip(R.string.playback_bottombar_pause);
			return true;
		});

		bForward = findViewById(R.id.bForward);
		bForward.setOnClickListener(bForward_click);
		bForward.setOnLongClickListener(v -> {
			showForwardDurationDialog();
			return true;
		});

		bRepeat = findViewById(R.id.bRepeat);
		bRepeat.setOnClickListener(bRepeat_click);
		bRepeat.setOnLongClickListener(v -> {
			showTooltip(R.string.playback_bottombar_repeat);
			return true;
		});

		bSpeed = findViewById(R.id.bSpeed);
		bSpeed.setOnClickListener(bSpeed_click);
		bSpeed.setOnLongClickListener(v -> {
			showTooltip(R.string.playback_bottombar_speed);
			return true;
		});

		// Nothing is loaded yet, so the controls come up dimmed and the rewind and forward buttons
		// show the stored step lengths.
		updateBottombarDisplay();

		// populate data

		final boolean isDefault = U.isDefaultRecordingDir();
		final String absDir = U.getRecordingDir().getAbsolutePath();

		setVolumeControlStreamForSelectedPlaybackDevice();

		CharSequence title, subtitle;

		if (isDefault) {
			title = getText(R.string.list_location_default_title);
			subtitle = getText(R.string.list_location_default_subtitle);
		} else {
			title = getText(R.string.list_location_custom_title);
			subtitle = absDir;
		}

		ActionBar ab = getSupportActionBar();
		ab.setTitle(title);
		ab.setSubtitle(subtitle);

		// first carries a status: 0 when files were found, 1 when the folder was listed but holds
		// no matching files, and 2 when listing failed. The three branches below map these codes
		// to the list or to a message.
		Pair<Integer, List<PlaybackEntry>> result = listFiles();

		adapter = new RecordingListAdapter();
		if (result.first == 1) {
			lsRecordings.setVisibility(View.GONE);
			lNoRecordings.setVisibility(View.VISIBLE);
			if (isDefault) {
				lNoRecordings.setText(R.string.no_recordings_yet_in_the_recordings_folder_in_the_external_storage_sd_card);
			} else {
				lNoRecordings.setText(getString(R.string.no_recordings_yet_in_dir, absDir));
			}
		} else if (result.first == 2) {
			lsRecordings.setVisibility(View.GONE);
			lNoRecordings.setVisibility(View.VISIBLE);
			if (isDefault) {
				lNoRecordings.setText(R.string.external_storage_sd_card_is_not_available);
			} else {
				lNoRecordings.setText(getString(R.string.chosen_folder_dir_is_not_available, absDir));
			}
		} else if (result.first == 0) {
			lsRecordings.setVisibility(View.VISIBLE);
			lNoRecordings.setVisibility(View.GONE);

			adapter.setData(result.second);

			try {
				// A stored name that valueOf cannot parse is ignored, which leaves the listFiles
				// order of newest modified first.
				adapter.sortBy(SortOption.valueOf(Preferences.getString(Prefkey.list_sortby, SortOption.createdDesc.name())));
			} catch (Exception ignored) {
			}

			lsRecordings.setLayoutManager(new LinearLayoutManager(this));
			lsRecordings.setAdapter(adapter);
		}

		seekbar.setEnabled(false);
		// Seek bar progress is in milliseconds, since play sets the maximum to the duration in ms;
		// this key step is in the same unit.
		seekbar.setKeyProgressIncrement(5);
		seekbar.setOnSeekBarChangeListener(seekbar_seekBarChange);

		// Toggles the control panel; the arrow icon shows the state the panel is about to take.
		lPosition.setOnClickListener(v -> {
			boolean shouldSetVisible = !Views.isVisible(panelPlaybackControls);
			lPosition.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, shouldSetVisible ? R.drawable.ic_expand_less_white_24dp : R.drawable.ic_expand_more_white_24dp, 0);
			Tracker.trackEvent(shouldSetVisible ? "pl_bottombar_expand_click" : "pl_bottombar_collapse_click");
			Views.makeVisible(shouldSetVisible, panelPlaybackControls);
		});

		// Storing false keeps the phone-output warning hidden on later launches; the panel fades
		// out before it is removed from the layout.
		bCloseWarningPhoneOutput.setOnClickListener(v -> {
			Tracker.trackEvent("pl_warning_phoneoutput_close");
			Preferences.setBoolean(Prefkey.peringatkanSuaraOutputJelek, false);
			panelWarningPhoneOutput.animate()
				.alpha(0f)
				.withEndAction(() -> Views.gonify(panelWarningPhoneOutput));
		});

		bClose.setOnClickListener(v -> {
			Tracker.trackEvent("pl_warning_rate_close_click");
			Preferences.setBoolean(Prefkey.neverWarnRateApp, true);
			panelWarningRateApp.animate()
				.alpha(0f)
				.withEndAction(() -> Views.gonify(panelWarningRateApp));
		});

		// The rate prompt starts as allowed only when build_dist equals "market". The checks that
		// follow can only turn it off: the phone-output warning takes precedence whenever
		// recordings exist, a dismissal is remembered, and the usage threshold must be met.
		boolean display_warning_rate_app = U.equals(getString(R.string.build_dist), "market");

		if (Preferences.getBoolean(Prefkey.peringatkanSuaraOutputJelek, true) && result.first == 0) { // if has some recordings
			display_warning_rate_app = false;
		} else {
			panelWarningPhoneOutput.setVisibility(View.GONE);
		}

		if (Preferences.getBoolean(Prefkey.neverWarnRateApp, false)) {
			display_warning_rate_app = false;
		}

		{
			// The prompt needs trs to be at least 10 and trc to be at least 3,600,000 (60 × 60 ×
			// 1000). For example, trs 12 with trc 1,800,000 still hides it.
			final int trs = Preferences.getInt(Prefkey.trs, 0);
			final long trc = Preferences.getLong(Prefkey.trc, 0L);
			// only ask for a rating after enough usage
			final boolean has_used = trs >= 10 && trc >= 60 * 60 * 1000L;
			if (!has_used) {
				display_warning_rate_app = false;
			}
		}

		if (display_warning_rate_app) {
			panelWarningRateApp.setVisibility(View.VISIBLE);
			lWarningRateApp.setText(getString(R.string.rateapp_prompt, getString(R.string.app_name_branding)));
			bRateApp.setOnClickListener(v -> {
				Tracker.trackEvent("pl_warning_rate_link_click");
				S.openGooglePlay(this, getPackageName());
			});
		} else {
			panelWarningRateApp.setVisibility(View.GONE);
		}

		// The phone listener is used only from API 23 up; onDestroy repeats the same check to
		// unregister it.
		if (shouldListenToPhoneState()) {
			// Register phone state listener while activity is in context
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// Skipped when state is being restored, so recreating the activity does not start playback
		// again. The file is found by absolute path among the scanned entries. The post runs after
		// onCreate returns, and it either shows an error or queues the entry to wait for the
		// playback service.
		final String immediatelyPlayFilename = getIntent().getStringExtra("immediatelyPlayFilename");
		if (immediatelyPlayFilename != null && !TextUtils.isEmpty(immediatelyPlayFilename)) {
			if (savedInstanceState != null) {
				// restored state, ignore this
			} else {
				PlaybackEntry peq = null;

				for (PlaybackEntry pe : adapter.recordings) {
					if (immediatelyPlayFilename.equals(pe.getFile().getAbsolutePath())) {
						peq = pe;
						break;
					}
				}

				final PlaybackEntry peq2 = peq;
				new Handler().post(() -> {
					if (peq2 == null) {
						showError(TemplateKt.expand(this, R.string.playback_file_not_on_the_list, immediatelyPlayFilename));
					} else {
						playQueue.offer(peq2);
					}
				});
			}
		}

		// Starts the polling loop, which reschedules itself until the activity is finishing.
		new UpdatePosition(this).sendEmptyMessage(0);

		// Both services are bound with BIND_AUTO_CREATE; onDestroy unbinds both connections.
		bindService(RecordService.intent(), recordServiceConnection, BIND_AUTO_CREATE);
		bindService(PlaybackService.intent(), playbackServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Matched by the unregister in onStop. The refresh picks up upload changes that arrived
		// while the receiver was not registered.
		yuku.perekammp3.App.getLbm().registerReceiver(uploadEntryChangedListener, new IntentFilter(InternalDb.ACTION_UPLOAD_ENTRY_CHANGED));

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();

		yuku.perekammp3.App.getLbm().unregisterReceiver(uploadEntryChangedListener);
	}

	/**
	 * Pre-fills the current step in whole seconds, so 10,000 ms shows as 10. Empty, non-numeric or
	 * out-of-range input reopens the dialog instead of saving; the allowed range is 1 to 3600. A
	 * valid entry of 15 is stored as 15,000 ms and the bar is redrawn.
	 */
	void showRewindDurationDialog() {
		final MaterialDialog.Builder b = new MaterialDialog.Builder(this);
		b.title(R.string.playback_bottombar_rewind);
		b.content(R.string.playback_bottombar_rewind_duration_dialog);
		b.inputType(InputType.TYPE_CLASS_NUMBER);
		b.input((CharSequence) null, "" + Math.round(getRewindDurationMs() / 1000.), true, (dialog, input) -> {
			if (input == null || input.length() == 0 || TextUtils.getTrimmedLength(input) == 0) {
				showRewindDurationDialog();
				return;
			}

			try {
				long userInput = Long.parseLong(input.toString());
				if (userInput >= 1 && userInput <= 3600) {
					long userInputMs = userInput * 1000;
					setRewindDurationMs(userInputMs);
					updateBottombarDisplay();
					return;
				}
			} catch (NumberFormatException ignored) {
			}

			showRewindDurationDialog();
		});

		b.positiveText(R.string.ok);
		b.negativeText(R.string.cancel);
		b.show();
	}

	/**
	 * Uses the same input rules as the rewind dialog: 1 to 3600 seconds, stored in milliseconds,
	 * with invalid input reopening the dialog.
	 */
	void showForwardDurationDialog() {
		final MaterialDialog.Builder b = new MaterialDialog.Builder(this);
		b.title(R.string.playback_bottombar_forward);
		b.content(R.string.playback_bottombar_forward_duration_dialog);
		b.inputType(InputType.TYPE_CLASS_NUMBER);
		b.input((CharSequence) null, "" + Math.round(getForwardDurationMs() / 1000.), true, (dialog, input) -> {
			if (input == null || input.length() == 0 || TextUtils.getTrimmedLength(input) == 0) {
				showForwardDurationDialog();
				return;
			}

			try {
				long userInput = Long.parseLong(input.toString());
				if (userInput >= 1 && userInput <= 3600) {
					long userInputMs = userInput * 1000;
					setForwardDurationMs(userInputMs);
					updateBottombarDisplay();
					return;
				}
			} catch (NumberFormatException ignored) {
			}

			showForwardDurationDialog();
		});

		b.positiveText(R.string.ok);
		b.negativeText(R.string.cancel);
		b.show();
	}

	long getRewindDurationMs() {
		// Defaults to 10,000 ms until the user sets a value; the forward step uses the same
		// default.
		return Preferences.getLong(Prefkey.playback_rewind_duration_ms, 10000);
	}

	void setRewindDurationMs(long rewindDurationMs) {
		Preferences.setLong(Prefkey.playback_rewind_duration_ms, rewindDurationMs);
	}

	long getForwardDurationMs() {
		return Preferences.getLong(Prefkey.playback_forward_duration_ms, 10000);
	}

	void setForwardDurationMs(long forwardDurationMs) {
		Preferences.setLong(Prefkey.playback_forward_duration_ms, forwardDurationMs);
	}

	/**
	 * -10,000 gives "–10" followed by the seconds label, and 2,500 gives "+3" because
	 * Math.round(2.5) is 3.
	 */
	String formatRewindForwardDuration(final long ms) {
		final String sign = ms < 0L ? "–" : "+";
		return sign + Math.round(Math.abs(ms) / 1000.) + getString(R.string.durationpicker_seconds_label);
	}

	boolean shouldListenToPhoneState() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	void setVolumeControlStreamForSelectedPlaybackDevice() {
		setVolumeControlStream(getAudioManagerStreamTypeFromPlaybackDevicePreference());
	}

	/**
	 * Acquires a lock only when none is held and the earpiece stream is selected, so the screen
	 * turns off when the phone is held to the ear. isWakeLockLevelSupported is looked up through
	 * reflection; if the lookup or the call throws, the error is logged and no lock is taken.
	 */
	void enableProximityLockIfNeeded() {
		if (proximityWakeLock != null) return;

		// Only enabled when we're playing on earpiece
		if (getAudioManagerStreamTypeFromPlaybackDevicePreference() != AudioManager.STREAM_VOICE_CALL) return;

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			Method m = PowerManager.class.getMethod("isWakeLockLevelSupported", int.class);
			m.setAccessible(true);
			if ((Boolean) m.invoke(pm, PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
				proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
				proximityWakeLock.acquire();
				AppLog.d(TAG, "Proximity lock acquired");
			}
		} catch (Exception e) {
			AppLog.e(TAG, "reflection on isWakeLockLevelSupported", e);
		}
	}

	/**
	 * Releases and clears the lock so a later enable can acquire a fresh one; when no lock is
	 * held, it does nothing.
	 */
	void disableProximityLockIfNeeded() {
		if (proximityWakeLock == null) return;

		proximityWakeLock.release();
		proximityWakeLock = null;
		AppLog.d(TAG, "Proximity lock released");
	}

	/**
	 * play calls this before setDataSource for each file. It resets the player, removes
	 * player_completion before adding it so the listener is registered only once, and applies the
	 * stream type for the chosen playback device. It throws if the service has not connected,
	 * which play checks for first.
	 */
	void initMediaPlayer() {
		final PlayerStub p = player;
		if (p == null) {
			throw new IllegalStateException("Not initted yet");
		}

		p.reset();
		p.removeListener(player_completion); // in case previously added
		p.addListener(player_completion);
		final int audioStreamType = getAudioManagerStreamTypeFromPlaybackDevicePreference();
		p.setAudioStreamType(audioStreamType);
	}

	/**
	 * "earpiece" maps to the voice-call stream; "speaker" and any other stored value map to the
	 * music stream.
	 */
	int getAudioManagerStreamTypeFromPlaybackDevicePreference() {
		String playbackDevice = Preferences.getString(Prefkey.playback_device, "speaker");
		int streamType;
		switch (playbackDevice) {
			case "earpiece":
				streamType = AudioManager.STREAM_VOICE_CALL;
				break;
			case "speaker":
			default:
				streamType = AudioManager.STREAM_MUSIC;
				break;
		}
		return streamType;
	}

	/**
	 * Keeps files whose type RecordSettings.FileType.guess recognises and skips names starting
	 * with "._". Status 2 is returned when File.listFiles gives null, as it does for a missing or
	 * unreadable folder. Otherwise the entries get ids 1000, 1001 and so on, and a new
	 * DurationTask starts even when the list is empty.
	 */
	private Pair<Integer, List<PlaybackEntry>> listFiles() {
		final File[] files = U.getRecordingDir().listFiles((dir, filename) -> {
			// skip hidden files starting with "._"
			if (filename.startsWith("._")) {
				return false;
			}

			if (RecordSettings.FileType.guess(filename) != null) {
				return true;
			}

			return false;
		});

		if (files == null) {
			return Pair.create(2, null);
		} else {
			// Sorts newest modified first: for times 5000 and 9000 the comparator returns 1, so
			// the file modified at 9000 comes first.
			Arrays.sort(files, (f1, f2) -> {
				final long lastModifiedF1 = f1.lastModified();
				final long lastModifiedF2 = f2.lastModified();
				return lastModifiedF1 < lastModifiedF2 ? 1 : (lastModifiedF1 == lastModifiedF2 ? 0 : -1);
			});

			final List<PlaybackEntry> res = new ArrayList<>(files.length);
			for (int i = 0, len = files.length; i < len; i++) {
				final File f = files[i];
				res.add(new PlaybackEntry(f, 1000 + i));
			}
			durationTask = new DurationTask(res);
			durationTask.start();
			if (files.length == 0) {
				return Pair.create(1, null);
			} else {
				return Pair.create(0, res);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_playback, menu);

		// on old versions, convert the sort submenu titles to plain strings
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			MenuItem menuSort = menu.findItem(R.id.menuSort);
			if (menuSort != null) {
				SubMenu subMenu = menuSort.getSubMenu();
				if (subMenu != null) {
					for (int i = 0, len = subMenu.size(); i < len; i++) {
						MenuItem item = subMenu.getItem(i);
						item.setTitle(item.getTitle().toString());
					}
				}
			}
		}

		return true;
	}


	/**
	 * Select all marks every entry and lets handleEntrySelectionChange start the action mode. A
	 * playback device change stops the current entry, because the stream type is applied only in
	 * initMediaPlayer; volume keys then follow the new stream and the menu is rebuilt to move the
	 * check. Any other id is compared with each sort item, at most one matches, and the call still
	 * goes on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();

		if (itemId == R.id.menuSelectAll) {
			for (final PlaybackEntry e : adapter.recordings) e.selected = true;
			handleEntrySelectionChange();
			return true;
		} else if (itemId == R.id.menuHttpd) {
			startActivity(WifiServerActivity.createIntent());
			return true;
		} else if (itemId == R.id.menuPlaybackDeviceSpeaker) {
			Preferences.setString(Prefkey.playback_device, "speaker");
			stopTheOnePlaying();
			setVolumeControlStreamForSelectedPlaybackDevice();
			supportInvalidateOptionsMenu();
			return true;
		} else if (itemId == R.id.menuPlaybackDeviceEarpiece) {
			Preferences.setString(Prefkey.playback_device, "earpiece");
			stopTheOnePlaying();
			setVolumeControlStreamForSelectedPlaybackDevice();
			supportInvalidateOptionsMenu();
			return true;
		}

		setSortOptionByMenuItem(itemId, R.id.menuSortOptionCreatedDesc, SortOption.createdDesc);
		setSortOptionByMenuItem(itemId, R.id.menuSortOptionCreatedAsc, SortOption.createdAsc);
		setSortOptionByMenuItem(itemId, R.id.menuSortOptionNameAsc, SortOption.nameAsc);
		setSortOptionByMenuItem(itemId, R.id.menuSortOptionNameDesc, SortOption.nameDesc);
		setSortOptionByMenuItem(itemId, R.id.menuSortOptionSizeAsc, SortOption.sizeAsc);
		setSortOptionByMenuItem(itemId, R.id.menuSortOptionSizeDesc, SortOption.sizeDesc);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the sort and device items that match the stored preferences; a stored value that
	 * matches no item leaves those items as they are.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final String selectedSortOption = Preferences.getString(Prefkey.list_sortby, SortOption.createdDesc.name());

		setMenuItemCheckedForSortOption(menu, selectedSortOption, SortOption.createdDesc, R.id.menuSortOptionCreatedDesc);
		setMenuItemCheckedForSortOption(menu, selectedSortOption, SortOption.createdAsc, R.id.menuSortOptionCreatedAsc);
		setMenuItemCheckedForSortOption(menu, selectedSortOption, SortOption.nameAsc, R.id.menuSortOptionNameAsc);
		setMenuItemCheckedForSortOption(menu, selectedSortOption, SortOption.nameDesc, R.id.menuSortOptionNameDesc);
		setMenuItemCheckedForSortOption(menu, selectedSortOption, SortOption.sizeAsc, R.id.menuSortOptionSizeAsc);
		setMenuItemCheckedForSortOption(menu, selectedSortOption, SortOption.sizeDesc, R.id.menuSortOptionSizeDesc);

		final String playbackDevice = Preferences.getString(Prefkey.playback_device, "speaker");

		setMenuItemCheckedForPlaybackDevice(menu, playbackDevice, "speaker", R.id.menuPlaybackDeviceSpeaker);
		setMenuItemCheckedForPlaybackDevice(menu, playbackDevice, "earpiece", R.id.menuPlaybackDeviceEarpiece);

		return true;
	}

	void setMenuItemCheckedForSortOption(final Menu menu, final String selectedOptionString, final SortOption expectedOption, final int menuItemId) {
		if (U.equals(selectedOptionString, expectedOption.name())) {
			final MenuItem mi = menu.findItem(menuItemId);
			if (mi != null) mi.setChecked(true);
		}
	}

	void setMenuItemCheckedForPlaybackDevice(final Menu menu, final String selectedDeviceString, final String expectedDeviceString, final int menuItemId) {
		if (U.equals(selectedDeviceString, expectedDeviceString)) {
			final MenuItem mi = menu.findItem(menuItemId);
			if (mi != null) mi.setChecked(true);
		}
	}

	/**
	 * Stores the option, re-sorts the adapter, and rebuilds the menu so onPrepareOptionsMenu moves
	 * the check mark.
	 */
	void setSortOptionByMenuItem(final int itemId, final int menuItemId, final SortOption sortOption) {
		if (itemId == menuItemId) {
			Preferences.setString(Prefkey.list_sortby, sortOption.name());
			adapter.sortBy(sortOption);
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected void onDestroy() {
		// Asks the duration thread to stop after its current file, unloads the current entry,
		// which also releases the proximity lock, unregisters the phone listener under the same
		// API check used to register it, and unbinds both services.
		super.onDestroy();

		if (durationTask != null) {
			durationTask.requestStop();
		}

		stopTheOnePlaying();

		if (shouldListenToPhoneState()) {
			// unregister the phone state listener
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
				phoneStateListener, PhoneStateListener.LISTEN_NONE
			);
		}

		unbindService(recordServiceConnection);
		unbindService(playbackServiceConnection);
	}

	/**
	 * Decides which upload-related menu items appear for a set of files.
	 */
	static class CheckUploadCansResult {
		boolean upload_dropbox;
		boolean upload_gdrive;
		boolean cancel_upload;
	}

	/**
	 * Each upload flag becomes true as soon as any file lacks an identifier, has no entry for that
	 * cloud, or has a finished entry there; queued or started uploads do not set it. cancel_upload
	 * becomes true, with an immediate return, once any identified file has a queued or started
	 * entry in any cloud. A single file queued on Dropbox with no Gdrive entry gives false, true,
	 * true.
	 */
	CheckUploadCansResult checkUploadCans(final List<FileIdentifier> fileIdentifiers) {
		final CheckUploadCansResult res = new CheckUploadCansResult();

		for (FileIdentifier fi : fileIdentifiers) {
			if (fi == null) {
				res.upload_dropbox = true;
				break;
			}
			UploadEntry ue = InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox);
			if (ue == null) {
				res.upload_dropbox = true;
			} else {
				switch (ue.status) {
					case finished:
						res.upload_dropbox = true;
						break;
					default:
						break;
				}
			}

			if (res.upload_dropbox) {
				break;
			}
		}

		for (FileIdentifier fi : fileIdentifiers) {
			if (fi == null) {
				res.upload_gdrive = true;
				break;
			}
			UploadEntry ue = InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Gdrive);
			if (ue == null) {
				res.upload_gdrive = true;
			} else {
				switch (ue.status) {
					case finished:
						res.upload_gdrive = true;
						break;
					default:
						break;
				}
			}

			if (res.upload_gdrive) {
				break;
			}
		}

		for (FileIdentifier fi : fileIdentifiers) {
			if (fi == null) {
				continue;
			}
			for (Cloud.Base cloud : Cloud.ALL) {
				UploadEntry ue = InternalDb.get().getUploadEntryByFileId(fi._id, cloud);
				if (ue != null) {
					switch (ue.status) {
						case queued:
						case started:
							res.cancel_upload = true;
							return res;
						default:
							break;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Reads the first four bytes as a big-endian int and checks them as an MPEG audio frame
	 * header. It returns null when the file cannot be opened or is shorter than four bytes. Each
	 * failed check sets valid to false with a reason and returns at once, so later fields keep
	 * their defaults. Only layer 3 with a listed bitrate, a known sample rate, and mono or joint
	 * stereo passes.
	 */
	AnalyzeResult analyzeFile(final File f) {
		int header;

		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			header = raf.readInt();
		} catch (IOException e) {
			AppLog.e(TAG, "@@analyzeFile", e);
			return null;
		}

		final AnalyzeResult res = new AnalyzeResult();

		// frame sync: the top 12 bits must all be set
		res.valid = (header & 0xfff00000) == 0xfff00000;
		if (!res.valid) {
			res.unsupportedReason = "Continue is not supported for non-mp3 files. (Header is not 0xfff)";
			return res;
		}

		// bit 19 is version: 1 is mpeg 1, 0 is mpeg 2
		final int version_bit = (header & 0x00080000) >> 19;
		res.mpegVersion = version_bit == 0 ? 2 : 1;

		// The layer bits map in reverse: 01 gives 3, 10 gives 2, 11 gives 1 and 00 gives 0.
		// Anything below 3 is refused.
		final int layer_bits = (header & 0x00060000) >> 17;
		res.layer = layer_bits == 0 ? 0 /* reserved */ : (layer_bits == 1/* 01 */ ? 3 : (layer_bits == 2/* 10 */ ? 2 : (layer_bits == 3/* 11 */ ? 1 : -1)));
		if (res.layer < 3) { // 3 is the best possible
			res.valid = false;
			res.unsupportedReason = "Unsupported layer: " + res.layer;
			return res;
		}

		// The four bitrate bits index the table for the MPEG version. Bits 9 give 128 for MPEG 1
		// and 80 for MPEG 2. Indexes 0 and 15 give negative values and are refused.
		final int bitrate_bits = (header & 0x0000f000) >> 12;

		// layer 3 tables; -1 and -2 mark the "free" and "bad" indexes
		res.bitrate = res.mpegVersion == 1
			? new int[]{-1, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -2}[bitrate_bits]
			: new int[]{-1, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -2}[bitrate_bits];
		if (res.bitrate < 0) {
			res.valid = false;
			res.unsupportedReason = "Bit rate unknown: " + res.bitrate;
			return res;
		}

		// Bits 01 give 48000 for MPEG 1 and 24000 for MPEG 2; bits 11 give -1, which is refused.
		final int samplerate_bits = (header & 0x00000c00) >> 10; // bits 10-11 are samplerate frequency
		res.samplerate = res.mpegVersion == 1
			? new int[]{44100, 48000, 32000, -1}[samplerate_bits]
			: new int[]{22050, 24000, 16000, -1}[samplerate_bits];
		if (res.samplerate == -1) {
			res.valid = false;
			res.unsupportedReason = "Sample rate unsupported";
			return res;
		}

		// stereo and dual channel have no mode here
		final int mode_bits = (header & 0x000000c0) >> 6; // bits 7-6
		// Bits 01 give JOINT_STEREO and 11 give MONO; 00 and 10 give null, which fails the check
		// below.
		res.mode = new AnalyzeResult.Mode[]{null, AnalyzeResult.Mode.JOINT_STEREO, null, AnalyzeResult.Mode.MONO}[mode_bits];
		if (res.mode != AnalyzeResult.Mode.MONO && res.mode != AnalyzeResult.Mode.JOINT_STEREO) {
			res.valid = false;
			res.unsupportedReason = "Only mono and joint-stereo are supported";
			return res;
		}

		return res;
	}

	/**
	 * Filled by analyzeFile. Fields after the first failed check keep their defaults, so read them
	 * only when valid is true.
	 */
	static class AnalyzeResult {
		public boolean valid;
		public String unsupportedReason;

		public int mpegVersion;
		public int layer;
		public int bitrate;
		public int samplerate;

		public enum Mode {
			MONO,
			JOINT_STEREO,
		}

		public Mode mode;

		@Override
		public String toString() {
			return "AnalyzeResult{" +
				"valid=" + valid +
				", unsupportedReason='" + unsupportedReason + '\'' +
				", mpegVersion=" + mpegVersion +
				", layer=" + layer +
				", bitrate=" + bitrate +
				", samplerate=" + samplerate +
				", mode=" + mode +
				'}';
		}
	}

	/**
	 * Adapt a {@link RecordSettings} instance for appending within this passed {@link AnalyzeResult} and {@link PlaybackEntry}.
	 *
	 * @return returns null if the result is not valid.
	 */
	RecordSettings adaptRecordSettingsForAppend(final AnalyzeResult result, final PlaybackEntry entry) {
		if (!result.valid) return null;

		final RecordSettings settings = S.buildRecordSettingsFromPreferencesWithoutFilename();
		AppLog.d(TAG, "@@adaptRecordSettingsForAppend before: " + settings);

		final int duration;
		{
			int _dur;
			// The existing duration is measured with a throwaway MediaPlayer that is released in
			// finally. Any failure counts as 0 ms, and so does a getDuration result of -1.
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(entry.getFile().getAbsolutePath());
				mp.prepare();
				_dur = mp.getDuration();
			} catch (Exception e) {
				AppLog.e(TAG, "@@adaptRecordSettingsForAppend get duration", e);
				_dur = 0;
			} finally {
				mp.release();
			}
			duration = _dur == -1 ? 0 : _dur;
		}

		// forbid changing file type
		settings.filetype = RecordSettings.FileType.mp3; // we don't support appending any other FileType
		// These fields describe the file being extended: its current length in time and bytes, the
		// append flag, and its absolute path as the output name.
		settings.existingDurationMs = duration;
		settings.existingFileSize = entry.getFile().length();
		settings.append = true;
		settings.filename = entry.getFile().getAbsolutePath();

		// channel config determined by analysis of existing file. If it's mono, it will always be mono. Otherwise it's always stereo.
		settings.channelConfig = result.mode == AnalyzeResult.Mode.MONO ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

		// keep the bitrate of the existing file
		settings.bitrate = result.bitrate;

		// resample to the existing file's sample rate when it differs
		{
			// outSamplerate is set only when the rate built from preferences differs from the
			// file's. For example, a 44100 setting against a 22050 Hz file sets outSamplerate to
			// 22050; a matching rate leaves it untouched.
			if (settings.samplerate != result.samplerate) {
				settings.outSamplerate = result.samplerate;
			}
		}

		AppLog.d(TAG, "@@adaptRecordSettingsForAppend after: " + settings);
		return settings;
	}

	/**
	 * Recounts the selected entries from scratch, then brings the action mode in line with the
	 * count: it is finished at zero, started at the first selection, and retitled otherwise, with
	 * an empty title for one item. invalidate reruns onPrepareActionMode so the menu follows the
	 * new count.
	 */
	void handleEntrySelectionChange() {
		int selected_item_count = 0;
		for (PlaybackEntry e : adapter.recordings) {
			if (e.selected) selected_item_count++;
		}
		actionModeSelectedItemCount = selected_item_count;

		// manage action mode
		if (selected_item_count == 0 && actionMode != null) actionMode.finish();
		if (selected_item_count > 0 && actionMode == null) {
			actionMode = startSupportActionMode(actionModeCallback);
		}
		if (actionMode != null) {
			if (selected_item_count == 1) {
				actionMode.setTitle("");
			} else {
				actionMode.setTitle(getResources().getQuantityString(R.plurals.recordings_selected, selected_item_count, selected_item_count));
			}
			actionMode.invalidate();
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * In selection mode a tap toggles the entry. Otherwise the single-click-play preference
	 * decides: either any current entry is stopped and this one plays, or the icon context menu
	 * opens with its upload, cancel and append items filtered for this file, and the position is
	 * stored as info for onIconContextItemSelected.
	 */
	final AdapterView.OnItemClickListener lsRecordings_itemClick = (parent, view, position, id) -> {
		final PlaybackEntry e = adapter.getItem(position);
		if (e == null) return; // not possible?

		if (actionMode != null) {
			e.selected = !e.selected;
			handleEntrySelectionChange();
			return;
		} else {
			final boolean singleClickPlay = Preferences.getBoolean(R.string.pref_singleClickPlay_key, R.bool.pref_singleClickPlay_default);
			if (singleClickPlay) {
				if (playing != null) stopTheOnePlaying();
				play(e);
			} else {
				final IconContextMenu icm = new IconContextMenu(this, R.menu.context_playback);
				icm.setOnIconContextItemSelectedListener(this);
				final Menu menu = icm.getMenu();

				// The list may hold a null identifier, which makes both upload items visible.
				final CheckUploadCansResult checkUploadCans = checkUploadCans(Collections.singletonList(UploadService.findFileIdentifierFromFile(e.getFile(), U.getRecordingDir())));

				final MenuItem uploadToDropbox = menu.findItem(R.id.menuUploadToDropbox);
				uploadToDropbox.setVisible(checkUploadCans.upload_dropbox);
				final MenuItem uploadToGdrive = menu.findItem(R.id.menuUploadToGdrive);
				uploadToGdrive.setVisible(checkUploadCans.upload_gdrive);
				final MenuItem cancelUpload = menu.findItem(R.id.menuCancelUpload);
				cancelUpload.setVisible(checkUploadCans.cancel_upload);

				// when autoupload is disabled, none of those menus are visible
				if (!AppConfig.get().autoupload_enabled) {
					uploadToDropbox.setVisible(false);
					uploadToGdrive.setVisible(false);
					cancelUpload.setVisible(false);
				}

				final boolean showAppend = e.guessedFileType == RecordSettings.FileType.mp3;
				final MenuItem appendItem = menu.findItem(R.id.menuAppend);
				appendItem.setVisible(showAppend);

				icm.setInfo(position);
				icm.show();
			}
		}

		analyzeFile(e.getFile());
	};

	/**
	 * Appending changes the file, so a queued or started upload of it is cancelled first, after
	 * the user confirms. With nothing in progress, the append starts directly.
	 */
	void checkUploadingBeforeAppendOne(final PlaybackEntry e) {
		final CheckUploadCansResult checkUploadCans = checkUploadCans(Collections.singletonList(UploadService.findFileIdentifierFromFile(e.getFile(), U.getRecordingDir())));
		if (checkUploadCans.cancel_upload) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(this);
			b.content(R.string.append_will_cancel_upload);
			b.positiveText(R.string.ok);
			b.onPositive((dialog1, which) -> {
				cancelUploads(Collections.singletonList(e));
				appendOne(e);
			});
			b.negativeText(R.string.cancel);
			b.show();
		} else {
			appendOne(e);
		}
	}

	/**
	 * Clears autoPauseWhenCalling so that a call ending later does not resume a pause the user
	 * made, and releases the proximity lock while paused.
	 */
	void pauseCurrent() {
		if (playing == null) return;
		player.pause();
		disableProximityLockIfNeeded();
		autoPauseWhenCalling = false;
		playing.state = PlaybackEntry.STATE_PAUSED;
		adapter.notifyDataSetChanged();
		updateBottombarDisplay();
	}

	/**
	 * Sets autoPauseWhenCalling again so incoming calls can pause the resumed playback, and takes
	 * the proximity lock back if the earpiece is in use.
	 */
	void resumeCurrent() {
		if (playing == null) return;
		player.start();
		enableProximityLockIfNeeded();
		autoPauseWhenCalling = true;
		playing.state = PlaybackEntry.STATE_PLAYING;
		adapter.notifyDataSetChanged();
		updateBottombarDisplay();
	}

	/**
	 * Changes only the alpha, to 0.33 when disabled. Clicks still reach the listeners, which check
	 * playing themselves.
	 */
	void bottombarSetFakeEnabled(final View v, final boolean enabled) {
		v.setAlpha(enabled ? 1f : .33f);
	}

	/**
	 * Redraws every bottom bar control from playing, repeatModeOn and the stored step lengths, so
	 * callers only change state and then call this. A-B marks are fractions of durationInMs: A at
	 * 30,000 ms in a 120,000 ms file puts the mark at 0.25. Each call builds a fresh speed popup
	 * for drag-to-open, or removes the touch listener when nothing is loaded.
	 */
	@SuppressLint("ClickableViewAccessibility")
	void updateBottombarDisplay() {
		final PlaybackEntry e = playing;

		// A and B
		{
			if (e == null) {
				bottombarSetFakeEnabled(bAB, false);
				seekbar.clearMarkA();
				seekbar.clearMarkB();
				bAB.setText("A•••");
			} else {
				bottombarSetFakeEnabled(bAB, true);
				switch (e.ab_state) {
					case PlaybackEntry.AB_STATE_A: {
						seekbar.clearMarkA();
						seekbar.clearMarkB();
						bAB.setText("A•••");
						break;
					}
					case PlaybackEntry.AB_STATE_B: {
						final float ax = (float) e.ab_offset_start_ms / e.durationInMs;
						seekbar.setMarkA(ax);
						seekbar.clearMarkB();
						bAB.setText("•••B");
						break;
					}
					case PlaybackEntry.AB_STATE_AB: {
						final float ax = (float) e.ab_offset_start_ms / e.durationInMs;
						final float bx = (float) e.ab_offset_end_ms / e.durationInMs;
						seekbar.setMarkA(ax);
						seekbar.setMarkB(bx);
						bAB.setText("A•••B");
						break;
					}
				}
			}
		}


		// Play/pause
		{
			if (e == null) {
				bPause.setImageResource(R.drawable.ic_play_arrow_white_24dp);
				bottombarSetFakeEnabled(bPause, false);
			} else if (e.state == PlaybackEntry.STATE_PLAYING) {
				bPause.setImageResource(R.drawable.ic_pause_white_24dp);
				bottombarSetFakeEnabled(bPause, true);
			} else {
				bPause.setImageResource(R.drawable.ic_play_arrow_white_24dp);
				bottombarSetFakeEnabled(bPause, true);
			}
		}

		// Rewind/forward
		{
			if (e == null) {
				bottombarSetFakeEnabled(bRewind, false);
				bottombarSetFakeEnabled(bForward, false);
			} else {
				bottombarSetFakeEnabled(bRewind, true);
				bottombarSetFakeEnabled(bForward, true);
			}
			bRewind.setText(formatRewindForwardDuration(-getRewindDurationMs()));
			bForward.setText(formatRewindForwardDuration(getForwardDurationMs()));
		}

		// Repeat
		{
			// The dimmed or full alpha is the only sign of whether repeat is on.
			bottombarSetFakeEnabled(bRepeat, repeatModeOn);
		}

		// Speed
		{
			if (e == null) {
				bottombarSetFakeEnabled(bSpeed, false);
				bSpeed.setOnTouchListener(null);
			} else {
				bottombarSetFakeEnabled(bSpeed, true);
				final ListPopupWindow popup = createPlaybackSpeedPopup(bSpeed);
				bSpeed.setOnTouchListener(popup.createDragToOpenListener(bSpeed));
			}
		}
	}

	/**
	 * Shows a new speed popup only when an entry is loaded and the player is connected.
	 */
	final View.OnClickListener bSpeed_click = v -> {
		Tracker.trackEvent("pl_bottombar_speed_click");

		final PlaybackEntry e = playing;
		final PlayerStub p = player;
		if (e != null && p != null) {
			final ListPopupWindow popup = createPlaybackSpeedPopup(v);
			popup.show();
			updateBottombarDisplay();
		}
	};

	/**
	 * Dismiss the passed ListPopupWindow by clearing its internal popup, list and pending resize through reflection.
	 */
	private void dismissListPopupWindow(final ListPopupWindow w) {
		final Class<?> clazz = w.getClass();
		try {
			{
				final Field mPopupField = clazz.getDeclaredField("mPopup");
				mPopupField.setAccessible(true);
				final PopupWindow mPopup = (PopupWindow) mPopupField.get(w);

				final Field mDropDownListField = clazz.getDeclaredField("mDropDownList");
				mDropDownListField.setAccessible(true);

				final Field mHandlerField = clazz.getDeclaredField("mHandler");
				mHandlerField.setAccessible(true);
				final Handler mHandler = (Handler) mHandlerField.get(w);

				final Field mResizePopupRunnableField = clazz.getDeclaredField("mResizePopupRunnable");
				mResizePopupRunnableField.setAccessible(true);
				final Runnable mResizePopupRunnable = (Runnable) mResizePopupRunnableField.get(w);

				// All four fields are read before anything is changed, so a missing field throws
				// before the popup is partly torn down, and the catch can fall back to a normal
				// dismiss.
				mPopup.dismiss();
				mPopup.setContentView(null);
				mDropDownListField.set(w, null);
				mHandler.removeCallbacks(mResizePopupRunnable);
			}
		} catch (Exception e) {
			AppLog.e(TAG, "Error during reflection to dismiss ListPopupWindow", e);

			// if reflection fails, fall back to the normal dismissal
			w.dismiss();
		}
	}

	/**
	 * Builds a popup anchored to the given view, with a prompt above one single-choice row per
	 * preset speed and sizes given in dp; the 160 dp width is 480 px at density 3. Choosing a row
	 * sets the player's speed, tears the popup down and redraws the bar.
	 */
	ListPopupWindow createPlaybackSpeedPopup(final View anchorView) {
		final float dp = getResources().getDisplayMetrics().density;

		final AppCompatTextView promptView = new AppCompatTextView(this);
		promptView.setText(R.string.playback_bottombar_speed_prompt);
		promptView.setPaddingRelative((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (8 * dp));

		final ListPopupWindow popup = new ListPopupWindow(this);
		popup.setPromptView(promptView);
		popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);

		popup.setAnchorView(anchorView);
		popup.setContentWidth((int) (160 * dp));

		EasyAdapter adapter = new EasyAdapter() {
			@Override
			public View newView(final int position, final ViewGroup parent) {
				return getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, parent, false);
			}

			@Override
			public void bindView(final View view, final int position, final ViewGroup parent) {
				CheckedTextView textView = view.findViewById(android.R.id.text1);

				final float speed = PLAYBACK_PRESET_SPEEDS[position];

				// Exactly 1 gets the "normal" label; every other preset is formatted with its
				// speed value.
				if (speed == 1f) {
					textView.setText(TemplateKt.expand(PlaybackActivity.this, R.string.playback_bottombar_speed_item_normal));
				} else {
					textView.setText(TemplateKt.expand(PlaybackActivity.this, R.string.playback_bottombar_speed_item_x, speed));
				}

				final PlayerStub p = player;
				// Compared by exact float equality; with no player connected, the 1x row is the
				// one checked.
				textView.setChecked(speed == (p != null ? p.getSpeed() : 1f));
			}

			@Override
			public int getCount() {
				return PLAYBACK_PRESET_SPEEDS.length;
			}
		};

		popup.setOnItemClickListener((parent, view, position, id) -> {
			float speed = PLAYBACK_PRESET_SPEEDS[position];
			Tracker.trackEvent("pl_bottombar_speed_select", new kotlin.Pair<>("speed", speed), new kotlin.Pair<>("speed_string", String.valueOf(speed)));
			player.setSpeed(speed);
			dismissListPopupWindow(popup);
			updateBottombarDisplay();
		});

		popup.setAdapter(adapter);

		return popup;
	}

	/**
	 * The tag is the entry bound to that row; a button bound to any entry other than playing does
	 * nothing.
	 */
	final View.OnClickListener bPlay_click = v -> {
		final PlaybackEntry e = (PlaybackEntry) v.getTag();
		if (e != playing) return;

		if (e.state == PlaybackEntry.STATE_PLAYING) {
			pauseCurrent();
		} else if (e.state == PlaybackEntry.STATE_PAUSED) {
			resumeCurrent();
		}
	};

	/**
	 * The first long press starts selection with this entry, and later long presses toggle
	 * entries. The press is always consumed, so no click follows it.
	 */
	final AdapterView.OnItemLongClickListener lsRecordings_itemLongClick = (parent, view, position, id) -> {
		final PlaybackEntry e = adapter.getItem(position);
		if (e == null) return true; // not possible?

		if (actionMode == null) {
			e.selected = true;
			handleEntrySelectionChange();
		} else {
			// toggle selection
			e.selected = !e.selected;
			handleEntrySelectionChange();
		}

		return true;
	};

	/**
	 * Three steps in a cycle. From A, the current position becomes A. From B, the current position
	 * becomes B only if it is at least 2,000 ms after A: with A at 10,000, a press at 11,500 shows
	 * an error and keeps waiting, while a press at 12,000 closes the loop. From AB, the loop is
	 * cleared. The polling handler does the actual jump back to A.
	 */
	final View.OnClickListener bAB_click = v -> {
		Tracker.trackEvent("pl_bottombar_ab_click");

		final PlaybackEntry e = playing;
		final PlayerStub p = player;
		if (e != null && p != null) {
			switch (e.ab_state) {
				case PlaybackEntry.AB_STATE_A: {
					e.ab_offset_start_ms = p.getCurrentPosition();
					e.ab_state = PlaybackEntry.AB_STATE_B;
					break;
				}
				case PlaybackEntry.AB_STATE_B: {
					final long ab_offset_end_ms = p.getCurrentPosition();
					if (ab_offset_end_ms - e.ab_offset_start_ms < 2000) {
						showError(getString(R.string.playback_buttonbar_ab_time_too_short));
					} else {
						e.ab_offset_end_ms = ab_offset_end_ms;
						e.ab_state = PlaybackEntry.AB_STATE_AB;
					}
					break;
				}
				case PlaybackEntry.AB_STATE_AB: {
					e.ab_offset_start_ms = 0;
					e.ab_state = PlaybackEntry.AB_STATE_A;
					break;
				}
			}
			updateBottombarDisplay();
		}
	};

	final View.OnClickListener bRewind_click = v -> {
		Tracker.trackEvent("pl_bottombar_rewind_click");

		final PlaybackEntry e = playing;
		if (e == null) return;

		final long rewind_duration_ms = getRewindDurationMs();

		// Clamped at zero: at 4,000 ms with a 10,000 ms step, it seeks to 0. The label and seek
		// bar are set here because the polling handler updates them only while playing.
		final long cur = Math.max(0, player.getCurrentPosition() - rewind_duration_ms);

		player.seekTo(cur);

		lPosition.setText(Formats.formatDuration(cur / 1000));
		seekbar.setProgress((int) cur);
	};

	final View.OnClickListener bPause_click = v -> {
		Tracker.trackEvent("pl_bottombar_pause_click");

		final PlaybackEntry e = playing;
		if (e == null) return;

		if (e.state == PlaybackEntry.STATE_PLAYING) {
			pauseCurrent();
		} else if (e.state == PlaybackEntry.STATE_PAUSED) {
			resumeCurrent();
		}
	};

	/**
	 * Clamped at the duration when it is known: at 55,000 ms in a 60,000 ms file, a 10,000 ms step
	 * seeks to 60,000. With an unknown duration there is no upper clamp.
	 */
	final View.OnClickListener bForward_click = v -> {
		Tracker.trackEvent("pl_bottombar_forward_click");

		final PlaybackEntry e = playing;
		if (e == null) return;

		final long forward_duration_ms = getForwardDurationMs();

		final long cur = player.getCurrentPosition();
		final long dur = player.getDuration();
		long nu;
		if (dur == C.TIME_UNSET) {
			nu = cur + forward_duration_ms;
		} else {
			nu = Math.min(dur, cur + forward_duration_ms);
		}

		player.seekTo(nu);

		lPosition.setText(Formats.formatDuration(nu / 1000));
		seekbar.setProgress((int) nu);
	};

	/**
	 * Only flips the flag; player_completion reads it when an entry finishes.
	 */
	final View.OnClickListener bRepeat_click = v -> {
		Tracker.trackEvent("pl_bottombar_repeat_click");

		repeatModeOn = !repeatModeOn;
		updateBottombarDisplay();
	};

	/**
	 * Uses the same context_playback menu as the single-item context menu. onPrepareActionMode
	 * shows or hides its items per selection and is rerun through invalidate whenever the
	 * selection changes.
	 */
	final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			getMenuInflater().inflate(R.menu.context_playback, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			{
				final MenuItem menuRename = menu.findItem(R.id.menuRename);
				final MenuItem menuAppend = menu.findItem(R.id.menuAppend);
				final MenuItem menuOpenWith = menu.findItem(R.id.menuOpenWith);
				// special rules for rename
				menuRename.setVisible(actionModeSelectedItemCount == 1);
				menuOpenWith.setVisible(actionModeSelectedItemCount == 1);
				// special rules for append
				boolean showAppendMenu = false;
				if (actionModeSelectedItemCount == 1) {
					for (final PlaybackEntry pe : adapter.recordings) {
						if (!pe.selected) continue;

						showAppendMenu = pe.guessedFileType == RecordSettings.FileType.mp3;
						break;
					}
				}
				menuAppend.setVisible(showAppendMenu);
			}

			{
				final MenuItem uploadToDropbox = menu.findItem(R.id.menuUploadToDropbox);
				final MenuItem uploadToGdrive = menu.findItem(R.id.menuUploadToGdrive);
				final MenuItem menuCancelUpload = menu.findItem(R.id.menuCancelUpload);
				// Collects an identifier, nulls included, for every selected entry; here only the
				// cancel item's visibility comes from the result.
				List<FileIdentifier> fileIdentifiers = new ArrayList<>();
				final File recordingDir = U.getRecordingDir();
				for (final PlaybackEntry pe : adapter.recordings) {
					if (!pe.selected) continue;
					fileIdentifiers.add(UploadService.findFileIdentifierFromFile(pe.getFile(), recordingDir));
				}
				final CheckUploadCansResult checkUploadCans = checkUploadCans(fileIdentifiers);
				menuCancelUpload.setVisible(checkUploadCans.cancel_upload);

				// when autoupload is disabled, none of those menus are visible
				if (!AppConfig.get().autoupload_enabled) {
					uploadToDropbox.setVisible(false);
					uploadToGdrive.setVisible(false);
					menuCancelUpload.setVisible(false);
				}
			}

			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem item) {
			final int itemId = item.getItemId();
			// The selected entries are collected up front, because finishing the action mode
			// clears every selected flag in onDestroyActionMode.
			final List<PlaybackEntry> selectedRecordings = new ArrayList<>();
			for (PlaybackEntry pe : adapter.recordings) {
				if (pe.selected) selectedRecordings.add(pe);
			}

			// Playback stops first if the current entry is selected. One file goes through
			// deleteOne's own confirmation. Several are confirmed once with their count and then
			// deleted one by one, using MediaFileHack on KitKat and above when File.delete fails.
			// Only files actually deleted leave the list, and failures are reported once at the
			// end.
			if (itemId == R.id.menuDelete) {
				for (final PlaybackEntry e : selectedRecordings) {
					if (playing == e) {
						stopTheOnePlaying();
					}
				}

				if (selectedRecordings.size() == 1) {
					deleteOne(actionMode, selectedRecordings.get(0));
				} else if (selectedRecordings.size() > 1) {
					final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
					b.content(getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_n_items, selectedRecordings.size(), selectedRecordings.size()));
					b.positiveText(R.string.ok);
					b.onPositive((dialog1, which) -> {
						actionMode.finish();
						int failCount = 0;
						for (final PlaybackEntry recording : selectedRecordings) {
							final File file = recording.getFile();
							boolean success = file.delete();
							if (!success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								success = MediaFileHack.delete(PlaybackActivity.this, file);
							}
							if (success) {
								AppLog.d(TAG, "Deleted file (multiple): " + file);
								adapter.remove(recording);
								adapter.notifyDataSetChanged();

								UploadService.notifyDeleteFile(file);
								RecordService.notifyDeleteLastRecording(file.getAbsolutePath());
							} else {
								AppLog.d(TAG, "Failed to delete (multiple): " + file);
								failCount++;
							}
						}
						if (failCount > 0) {
							final MaterialDialog.Builder b2 = new MaterialDialog.Builder(PlaybackActivity.this);
							b2.content(R.string.failed_to_delete_some_items_please_delete_it_manually);
							b2.positiveText(R.string.ok);
							b2.show();
						}
					});
					b.negativeText(R.string.cancel);
					b.show();
				}

				return true;
			} else if (itemId == R.id.menuRename) {
				if (selectedRecordings.size() == 1) {
					final PlaybackEntry e = selectedRecordings.get(0);
					if (playing == e) {
						stopTheOnePlaying();
					}
					renameOne(actionMode, e);
				}
				return true;
			} else if (itemId == R.id.menuShare) {
				if (selectedRecordings.size() == 1) {
					final PlaybackEntry e = selectedRecordings.get(0);
					shareOne(actionMode, e);
				} else if (selectedRecordings.size() > 1) {
					actionMode.finish();
					stopTheOnePlaying();

					// determine the mimetype
					RecordSettings.FileType commonFileType = null;
					for (final PlaybackEntry pe : selectedRecordings) {
						if (commonFileType == null) {
							commonFileType = pe.guessedFileType;
						} else if (pe.guessedFileType != commonFileType) {
							commonFileType = null;
							break;
						}
					}

					boolean ok = true;

					final ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(PlaybackActivity.this);
					b.setType(RecordSettings.FileType.mimetype(commonFileType));
					for (final PlaybackEntry pe : selectedRecordings) {
						final Uri uri = ShareFileUtil.getSharingUri(PlaybackActivity.this, pe.getFile());
						if (uri == null) {
							showError("Could not share the following file: " + pe.getFile());
							ok = false;
							break;
						}
						b.addStream(uri);
					}

					if (ok) {
						final Intent intent = b.getIntent();
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						final Intent chooser = ShareActivityWithDefaults.createIntent(intent, getResources().getQuantityString(R.plurals.send_n_recordings_to_title, selectedRecordings.size(), selectedRecordings.size()));
						startActivityForResult(chooser, REQCODE_share);
					}
				}
			} else if (itemId == R.id.menuUploadToDropbox) {
				uploadToCloud(Cloud.Dropbox, actionMode, selectedRecordings);
				return true;
			} else if (itemId == R.id.menuUploadToGdrive) {
				uploadToCloud(Cloud.Gdrive, actionMode, selectedRecordings);
				return true;
			} else if (itemId == R.id.menuCancelUpload) {
				cancelUploads(selectedRecordings);
				return true;
			} else if (itemId == R.id.menuAppend) {
				if (selectedRecordings.size() == 1) {
					final PlaybackEntry pe = selectedRecordings.get(0);
					checkUploadingBeforeAppendOne(pe);
				}
				return true;
			} else if (itemId == R.id.menuOpenWith) {
				if (selectedRecordings.size() == 1) {
					stopTheOnePlaying();
					openWithOne(selectedRecordings.get(0));
				}
				return true;
			} else if (itemId == R.id.menuPlay) {
				stopTheOnePlaying();
				for (final PlaybackEntry pe : adapter.recordings) { // disconnect all first
					pe.nextToPlay = null;
				}
				final int len = selectedRecordings.size();
				for (int i = 0; i < len; i++) {
					if (i != (len - 1)) selectedRecordings.get(i).nextToPlay = selectedRecordings.get(i + 1);
				}
				if (selectedRecordings.size() > 0) {
					play(selectedRecordings.get(0));
				}
			}

			return false;
		}

		// Clears every selection flag; setting actionMode to null lets the next long press start a
		// new mode.
		@Override
		public void onDestroyActionMode(final ActionMode actionMode) {
			for (final PlaybackEntry e : adapter.recordings) {
				e.selected = false;
			}
			adapter.notifyDataSetChanged();

			PlaybackActivity.this.actionMode = null;
		}
	};

	/**
	 * info is the adapter position stored by icm.setInfo. Play clears every nextToPlay link, so
	 * only this entry plays. Rename and delete stop playback only when the target is the current
	 * entry; share and open-with stop whatever is playing.
	 */
	@Override
	public void onIconContextItemSelected(final MenuItem item, final Object info) {
		final int itemId = item.getItemId();

		final int position = (Integer) info;
		final PlaybackEntry e = adapter.getItem(position);
		if (e == null) return; // not possible?

		if (itemId == R.id.menuPlay) {
			stopTheOnePlaying();

			for (final PlaybackEntry pe : adapter.recordings) { // disconnect all first
				pe.nextToPlay = null;
			}
			play(e);
		} else if (itemId == R.id.menuRename) {
			if (playing == e) {
				stopTheOnePlaying();
			}
			renameOne(null, e);
		} else if (itemId == R.id.menuDelete) {
			if (playing == e) {
				stopTheOnePlaying();
			}
			deleteOne(null, e);
		} else if (itemId == R.id.menuShare) {
			stopTheOnePlaying();
			shareOne(null, e);
		} else if (itemId == R.id.menuUploadToDropbox) {
			uploadToCloud(Cloud.Dropbox, null, Collections.singletonList(e));
		} else if (itemId == R.id.menuUploadToGdrive) {
			uploadToCloud(Cloud.Gdrive, null, Collections.singletonList(e));
		} else if (itemId == R.id.menuCancelUpload) {
			final FileIdentifier fi = UploadService.findFileIdentifierFromFile(e.getFile(), U.getRecordingDir());
			if (fi != null) {
				UploadService.notifyCancel(fi);
			}
		} else if (itemId == R.id.menuAppend) {
			checkUploadingBeforeAppendOne(e);
		} else if (itemId == R.id.menuOpenWith) {
			stopTheOnePlaying();
			openWithOne(e);
		}
	}

	/**
	 * When the cloud is not logged in or sync is off, the user is sent to its settings instead.
	 * Otherwise each entry gets an identifier, created if missing. Entries with none count as
	 * no-access; entries with no upload entry are queued; finished ones are queued again and
	 * counted; queued or started ones are left alone. Entries are walked from last to first, so
	 * uploadThese is in reverse list order.
	 */
	void uploadToCloud(final Cloud.Base cloud, final ActionMode mode, final List<PlaybackEntry> recordings) {
		if (!cloud.isLoggedIn() || !cloud.isSyncEnabled()) {
			startCloudSettings(cloud);
			return;
		}

		final List<FileIdentifier> uploadThese = new ArrayList<>();

		int alreadyUploadedCount = 0;
		int noAccessCount = 0;
		final File rootDir = U.getRecordingDir();
		for (int i = recordings.size() - 1; i >= 0; i--) {
			final PlaybackEntry recording = recordings.get(i);

			FileIdentifier fi = UploadService.findFileIdentifierFromFile(recording.getFile(), rootDir);
			if (fi == null) { // create the identifier if it doesn't exist yet
				fi = UploadService.makeFileIdentifierFromFile(recording.getFile(), rootDir);
			}
			if (fi == null) {
				AppLog.e(TAG, "File identifier was not obtained for " + recording.getFile());
				noAccessCount++;
				continue;
			}
			recording.setCachedFi(fi);

			final UploadEntry ue = InternalDb.get().getUploadEntryByFileId(fi._id, cloud);
			if (ue == null) {
				uploadThese.add(fi);
			} else {
				switch (ue.status) {
					case finished:
						alreadyUploadedCount++;
						uploadThese.add(fi);
						break;

					default:
						break;
				}
			}
		}

		// message about files that are inaccessible
		final StringBuilder msg = new StringBuilder();
		if (noAccessCount > 0) {
			// The single-file wordings are used only when the whole request was one file;
			// otherwise a count-based plural message is used.
			if (noAccessCount == 1 && recordings.size() == 1) {
				msg.append(getString(R.string.dropbox_manual_upload_the_only_file_no_access));
			} else {
				msg.append(getResources().getQuantityString(R.plurals.dropbox_manual_upload_warning_no_access, noAccessCount, noAccessCount));
			}
		}

		// message about files that were already uploaded before
		if (alreadyUploadedCount > 0) {
			if (alreadyUploadedCount == 1 && recordings.size() == 1) {
				msg.append(getString(R.string.dropbox_manual_upload_the_only_file_warning_already_finished));
			} else {
				msg.append(getResources().getQuantityString(R.plurals.dropbox_manual_upload_warning_already_finished, alreadyUploadedCount, alreadyUploadedCount));
			}
		}

		// Finishes the action mode, adds each identifier to the upload table under the cloud's
		// provider name, and triggers the upload service. If uploads are limited to wifi and the
		// current connection is not accepted, a snackbar links to the cloud settings.
		final Runnable doStuff = () -> {
			if (mode != null) {
				mode.finish();
			}
			for (final FileIdentifier fi : uploadThese) {
				InternalDb.get().addForUpload(fi, cloud.getConfig().providerName);
			}

			UploadService.triggerStart();

			// warn when uploads are limited to wifi and the current connection does not allow it
			final String connectionPrefValue = Preferences.getString(cloud.getConfig().uploadConnectionPrefkeyResId, R.string.pref_dropbox_upload_connection_default);
			if (getString(R.string.pref_dropbox_upload_connection_entry_value_wifi).equals(connectionPrefValue)) {
				final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (!ConnectivityChangeReceiver.isConnectionOk(cm, null, cloud)) {
					final Snackbar sb = Snackbar.make(root, R.string.dropbox_connection_not_currently_allowed_desc, Snackbar.LENGTH_LONG);
					sb.setAction(R.string.dropbox_connection_not_currently_allowed_action_change, v -> {
						startCloudSettings(cloud);
					});
					sb.show();
				}
			}
		};

		// With nothing to warn about, queuing happens at once; otherwise it waits for OK in the
		// dialog.
		if (msg.length() == 0) {
			doStuff.run();
		} else {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
			b.content(msg);
			b.positiveText(R.string.ok);
			if (noAccessCount != 1 || recordings.size() != 1) {
				// not only one file, or not only one file with no access, give option to cancel
				b.negativeText(R.string.cancel);
			}
			b.onPositive((dialog1, which) -> doStuff.run());
			b.show();
		}
	}

	/**
	 * Opens the settings screen directly on the cloud's own fragment, with the header list hidden.
	 */
	private void startCloudSettings(final Cloud.Base cloud) {
		final Intent intent = new Intent(this, SettingsV11Activity.class);
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, cloud.getConfig().settingsFragment.getName());
		startActivity(intent);
	}

	/**
	 * Entries without an identifier have no upload to cancel and are skipped.
	 */
	void cancelUploads(final List<PlaybackEntry> selectedRecordings) {
		final File rootDir = U.getRecordingDir();
		for (final PlaybackEntry e : selectedRecordings) {
			final FileIdentifier fi = UploadService.findFileIdentifierFromFile(e.getFile(), rootDir);
			if (fi != null) {
				UploadService.notifyCancel(fi);
			}
		}
	}

	/**
	 * Runs its checks in order and stops at the first failure with a dialog: header unreadable or
	 * too short, header refused by analyzeFile, a recording already in progress, record service
	 * not bound, settings not built, file not openable for append. Only then does it start the
	 * record service with the adapted settings; the activity finishes on success, and a failure
	 * code is shown in hex.
	 */
	void appendOne(final PlaybackEntry e) {
		final AnalyzeResult analyzeResult = analyzeFile(e.getFile());
		AppLog.d(TAG, "analyzeResult: " + analyzeResult);

		if (analyzeResult == null) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
			b.content(R.string.append_error_existing_file_empty);
			b.positiveText(R.string.ok);
			b.show();
			return;
		}

		if (!analyzeResult.valid) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
			b.content(R.string.append_error_existing_file_cannot_parse, analyzeResult.unsupportedReason);
			b.positiveText(R.string.ok);
			b.show();
			return;
		}

		if (RecordServiceHelper.getRecording(rs) != RecordService.RECORDING_INITIAL) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
			b.content(R.string.append_error_currently_recording);
			b.positiveText(R.string.ok);
			b.show();
			return;
		}
		if (rs == null) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
			b.content("This should not happen. (1)");
			b.positiveText(R.string.ok);
			b.show();
			return;
		}

		stopTheOnePlaying();

		final RecordSettings settings = adaptRecordSettingsForAppend(analyzeResult, e);
		if (settings == null) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
			b.content("This should not happen. (2)");
			b.positiveText(R.string.ok);
			b.show();
			return;
		}

		try {
			// Opening in append mode and closing at once writes nothing, but it raises an
			// IOException early if the storage refuses appends.
			new FileOutputStream(e.getFile(), true).close(); // open file and close it, just to check
		} catch (IOException e1) {
			AppLog.e(TAG, "trying to append", e1);
			final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
			b.content(R.string.append_error_filesystem_no_append);
			b.positiveText(R.string.ok);
			b.show();
			return;
		}

		// The service is started as well as bound, so the recording continues after this activity
		// finishes and unbinds.
		startService(RecordService.intent());
		final long startResult = rs.startRecord(settings);

		// notify error
		if (startResult != RecordService.RECORD_SUCCESS) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(PlaybackActivity.this);
			b.content(R.string.append_error_record_settings_invalid, Long.toHexString(startResult));
			b.positiveText(R.string.ok);
			b.show();

			return;
		}

		// otherwise, this activity state is no longer important
		finish();
	}

	/**
	 * The view intent carries a read grant and is wrapped in ShareActivity's chooser;
	 * onActivityResult launches whatever the user picks.
	 */
	void openWithOne(final PlaybackEntry e) {
		final Uri uri = ShareFileUtil.getSharingUri(this, e.getFile());
		if (uri == null) {
			showError("Could not open the following file: " + e.getFile());
			return;
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, RecordSettings.FileType.mimetype(e.guessedFileType));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		final Intent chooser = ShareActivity.createIntent(intent, getString(R.string.menu_open_with));
		startActivityForResult(chooser, REQCODE_open_with);
	}

	void shareOne(final ActionMode mode, final PlaybackEntry e) {
		if (mode != null) {
			mode.finish();
		}

		final Uri uri = ShareFileUtil.getSharingUri(this, e.getFile());
		if (uri == null) {
			showError("Could not share the following file: " + e.getFile());
			return;
		}

		final String mimetype0 = RecordSettings.FileType.mimetype(e.guessedFileType);
		final boolean shareWithAudioAnyMimeType = Preferences.getBoolean("rahasia_shareWithAudioAnyMimeType", false);
		final String mimetype = shareWithAudioAnyMimeType ? "audio/*" : mimetype0;

		final ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(PlaybackActivity.this);
		b.setType(mimetype);
		b.addStream(uri);
		{
			final Intent intent = b.getIntent();
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			final Intent chooser = ShareActivityWithDefaults.createIntent(intent, getString(R.string.send_recording_to_title));
			startActivityForResult(chooser, REQCODE_share);
		}
	}

	/**
	 * Pre-fills the dialog with the display form of the name. After a rename, the entry keeps its
	 * place but points at the new file, lastPlayedFile follows it so the highlight stays,
	 * U.scanMediaIfEnabled receives the new path, and the record service is told about the rename.
	 * A delete done from the dialog is forwarded to the record service too.
	 */
	void renameOne(final ActionMode mode, final PlaybackEntry e) {
		RenameDialog.show(this, FilenameDisplay.format(this, e.getFile().getName(), e.getDate(displayFilenamesAsOption), true).renameDisplay, e.getFile(), false, null, new RenameDialog.OnRenameListener() {
			@Override
			public void onRename(final File oldFile, final File toFile) {
				if (mode != null) {
					mode.finish();
				}

				if (e.getFile().equals(lastPlayedFile)) {
					lastPlayedFile = toFile;
				}
				e.setFile(toFile);

				adapter.notifyDataSetChanged();

				U.scanMediaIfEnabled(toFile.getAbsolutePath());
				RecordService.notifyRenameLastRecording(oldFile.getAbsolutePath(), toFile.getAbsolutePath());
			}

			@Override
			public void onDeleted(final File oldFile) {
				RecordService.notifyDeleteLastRecording(oldFile.getAbsolutePath());
			}

			@Override
			public void onNotRenamed(final File oldFile, final boolean waitForMediaScan) {
			}

			@Override
			public void onFinally(final File newFile) {
			}
		});
	}

	/**
	 * Works with any Activity and holds no state of this one. It confirms using the display form
	 * of the name, then tries File.delete, and on KitKat and above MediaFileHack.delete as a
	 * fallback. whenFinished runs only after the user confirms, with the outcome; cancelling calls
	 * nothing.
	 */
	public static void deleteOneInternal(Activity activity, final File file, final Date date, final Function1<Boolean, Unit> whenFinished) {
		FilenameDisplay.FormatResult formatResult = FilenameDisplay.format(activity, file.getName(), date, true);

		final MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
		b.content(TemplateKt.formatText(activity, R.string.are_you_sure_you_want_to_delete_filename, formatResult.renameDisplay));
		b.positiveText(R.string.ok);
		b.onPositive((dialog1, which) -> {
			boolean success = file.delete();
			if (!success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				success = MediaFileHack.delete(activity, file);
			}

			if (success) {
				AppLog.d(TAG, "Deleted file (single): " + file);

				UploadService.notifyDeleteFile(file);
				RecordService.notifyDeleteLastRecording(file.getAbsolutePath());
			} else {
				AppLog.d(TAG, "Failed to delete file (single): " + file);
				final MaterialDialog.Builder b2 = new MaterialDialog.Builder(activity);
				b2.content(TemplateKt.formatText(activity, R.string.failed_to_delete_filename_please_delete_it_manually, file.getName()));
				b2.positiveText(R.string.ok);
				b2.show();
			}

			if (whenFinished != null) whenFinished.invoke(success);
		});
		b.negativeText(R.string.cancel);
		b.show();
	}

	/**
	 * The entry leaves the list only when deletion succeeded; after a confirmation, the action
	 * mode is finished either way.
	 */
	void deleteOne(final ActionMode mode, final PlaybackEntry e) {
		deleteOneInternal(this, e.getFile(), e.getDate(displayFilenamesAsOption), success -> {
			if (mode != null) mode.finish();

			if (success) {
				adapter.remove(e);
				adapter.notifyDataSetChanged();
			}

			return Unit.INSTANCE;
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Both chooser request codes are handled the same way: the intent the user picked is
		// launched explicitly with the URI grant.
		if (requestCode == REQCODE_share) {
			if (resultCode == RESULT_OK) {
				final ShareActivity.Result result = ShareActivity.obtainResult(data);
				if (result != null) {
					ShareFileUtil.startExplicitActivityWithGrantedUri(this, result.chosenIntent);
				}
			}
		} else if (requestCode == REQCODE_open_with) {
			if (resultCode == RESULT_OK) {
				final ShareActivity.Result result = ShareActivity.obtainResult(data);
				if (result != null) {
					ShareFileUtil.startExplicitActivityWithGrantedUri(this, result.chosenIntent);
				}
			}
		}
	}

	/**
	 * Refuses when the service is not connected, resets the player through initMediaPlayer, then
	 * sets the file and prepares it; either step that fails shows its own error code and returns.
	 * After that it marks the entry playing, adds a one-shot duration listener, starts playback,
	 * takes the proximity lock on earpiece, and remembers the file for highlighting.
	 */
	void play(final PlaybackEntry e) {
		AppLog.d(TAG, "@@play e.getFile()=" + e.getFile().getAbsolutePath() + " length=" + e.getSize() + " duration(ms)=" + e.durationInMs);

		if (player == null) {
			showError("Player is not yet initialized. Please try again later.");
			return;
		}

		initMediaPlayer();

		try {
			player.setDataSource(e.getFile());
		} catch (Exception e1) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(this);
			b.content(R.string.could_not_play_this_file_code_exception_message, U.errorCode(65, 0), e1.getClass().getSimpleName(), e1.getMessage());
			b.positiveText(R.string.ok);
			b.show();
			AppLog.e(TAG, "@@play setDataSource exception", e1);
			return;
		}

		try {
			player.prepare();
		} catch (Exception e1) {
			final MaterialDialog.Builder b = new MaterialDialog.Builder(this);
			b.content(R.string.could_not_play_this_file_code_exception_message, U.errorCode(66, 0), e1.getClass().getSimpleName(), e1.getMessage());
			b.positiveText(R.string.ok);
			b.show();
			AppLog.e(TAG, "@@play setDataSource prepare", e1);
			return;
		}

		playing = e;

		// reads the duration once the player is ready, then removes itself
		final Player.EventListener[] durationListener = {null};
		durationListener[0] = new Player.DefaultEventListener() {
			@Override
			public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
				AppLog.d(TAG, "[Listener to check duration] @@onPlayerStateChanged playbackState=" + playbackState);
				if (playbackState == Player.STATE_READY) {
					final long duration = player.getDuration();
					e.durationInMs = duration;
					seekbar.setMax(duration == C.TIME_UNSET ? 0 : (int) duration);
					player.removeListener(durationListener[0]);
				}
			}

			@Override
			public void onPlayerError(final ExoPlaybackException error) {
				AppLog.e(TAG, "[Listener to check duration] @@onPlayerError", error);
				player.removeListener(durationListener[0]);
			}
		};
		player.addListener(durationListener[0]);

		e.state = PlaybackEntry.STATE_PLAYING;
		e.ab_state = PlaybackEntry.AB_STATE_A;
		// The progress reset is skipped during a drag so the thumb is not pulled away from the
		// user.
		if (maySetProgress) seekbar.setProgress(0);
		adapter.notifyDataSetChanged();

		player.start();
		enableProximityLockIfNeeded();
		seekbar.setEnabled(true);
		autoPauseWhenCalling = true;
		updateBottombarDisplay();

		lastPlayedFile = e.getFile();

		// warn when the selected output stream is muted
		final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// A toast warns when the stream chosen for playback has volume zero.
		if (am != null && am.getStreamVolume(getAudioManagerStreamTypeFromPlaybackDevicePreference()) == 0) {
			Toast.makeText(this, R.string.warning_music_volume_is_muted_please_use_the_volume_adjustment_buttons_to_increase_the_volume, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Can be called with nothing loaded: the player is reset and the entry cleared only when
	 * something is loaded, but the seek bar, label and control bar are always reset. The finally
	 * block releases the proximity lock even if a view update throws.
	 */
	void stopTheOnePlaying() {
		try {
			if (playing != null) {
				if (player != null) {
					player.reset();
				}
				autoPauseWhenCalling = false;
				playing.state = PlaybackEntry.STATE_IDLE;
				playing.ab_state = PlaybackEntry.AB_STATE_A;
			}
			adapter.notifyDataSetChanged();

			seekbar.setMax(0);
			if (maySetProgress) seekbar.setProgress(0);
			seekbar.setEnabled(false);
			lPosition.setText(Formats.formatDuration(0L));

			playing = null;
			updateBottombarDisplay();
		} finally {
			disableProximityLockIfNeeded();
		}
	}

	/**
	 * A background thread that fills durationInMs for the scanned entries, about one every 30 ms,
	 * putting entries recently bound on screen first. The entries are shared with the UI thread;
	 * results reach the list through notifyDataSetChanged posted to it.
	 */
	class DurationTask extends Thread {
		final String TAG = DurationTask.class.getSimpleName();

		/**
		 * Entries whose durations are to be calculated, in list order.
		 */
		private final List<PlaybackEntry> recordings;

		/**
		 * A priority queue for {@link PlaybackEntry}. When an object is added using {@link #addPriorityEntry(PlaybackEntry)}, that
		 * entry will be inserted here and processed before anything from {@link #recordings}.
		 */
		private final List<PlaybackEntry> priorities;

		private volatile boolean stopRequested = false;

		final DurationGetter durationGetter = new DurationGetter(getApplication());

		public DurationTask(final List<PlaybackEntry> recordings) {
			this.recordings = new LinkedList<>(recordings);
			this.priorities = new ArrayList<>();
		}

		/**
		 * Keeps at most 10 entries by dropping the oldest when an add exceeds that; binding 12
		 * rows in a fast scroll leaves only the last 10. An entry already waiting is not added
		 * twice and keeps its place.
		 */
		public void addPriorityEntry(final PlaybackEntry pe) {
			synchronized (priorities) {
				if (!priorities.contains(pe)) {
					priorities.add(pe);
				}
				if (priorities.size() > 10) {
					priorities.remove(0);
				}
			}
		}

		/**
		 * The volatile flag is read once per iteration, after the current file, so a lookup
		 * already in progress finishes first.
		 */
		public void requestStop() {
			stopRequested = true;
		}

		Runnable notifyAdapter = () -> adapter.notifyDataSetChanged();

		@Override
		public void run() {
			// pos advances only through the regular list, and priority entries do not use up a
			// slot, so the loop ends only after every listed entry has been visited. Already
			// calculated entries are skipped without sleeping. A failed lookup leaves the entry
			// uncalculated, so a later priority request tries it again.
			int pos = 0;
			int not_notified_count = 0;
			long last_notified_time = 0;
			while (pos < this.recordings.size()) {
				final PlaybackEntry pe;
				synchronized (priorities) {
					if (priorities.size() > 0) {
						// take the most recently added priority entry
						pe = priorities.remove(priorities.size() - 1);
					} else { // do regular stuff
						pe = recordings.get(pos);
						pos++;
					}
				}

				// check if it's already calculated
				if (pe.durationHasBeenCalculated) {
					continue;
				}

				File f = pe.getFile();
				try {
					pe.durationInMs = durationGetter.getDuration(f);
					pe.durationHasBeenCalculated = true;
					not_notified_count++;
				} catch (Exception e) {
					AppLog.e(TAG, "Failed getting duration of " + f, e);
				}

				if (not_notified_count > 0) {
					long now = SystemClock.uptimeMillis();
					// The first success notifies at once because last_notified_time is 0. After
					// that, results within 300 ms of the last notification accumulate in
					// not_notified_count until a later one crosses the gap.
					if (last_notified_time == 0 || now - last_notified_time > 300) {
						runOnUiThread(notifyAdapter);
						not_notified_count = 0;
						last_notified_time = now;
					}
				}

				if (!stopRequested) {
					SystemClock.sleep(30);
				} else {
					break;
				}
			}

			// Errors while releasing the getter are ignored. Results that were not yet announced
			// are posted once more so the last rows refresh.
			try {
				durationGetter.release();
			} catch (Exception ignored) {
			}

			if (not_notified_count > 0) {
				runOnUiThread(notifyAdapter);
			}
		}
	}

	@SuppressLint("ShowToast")
	void showTooltip(final int msg) {
		final CharSequence text = getString(msg);
		runOnUiThread(() -> {
			if (tooltip == null) {
				tooltip = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			} else {
				tooltip.setText(text);
			}
			tooltip.show();
		});
	}
}
