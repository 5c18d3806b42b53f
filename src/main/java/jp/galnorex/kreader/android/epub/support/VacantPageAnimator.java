/*
 * Animates rows of a book list: rows can "land" by fading and growing into place, and a row can
 * slide up while its neighbour below slides down. Each animation set starts itself as soon as it
 * is constructed, because the shared base constructor applies and starts it. String tags on the
 * views record which slide a row already has, so repeated calls do not restart it.
 * resetVisibleAnimations clears those animations and tags, and the landing animation calls it with
 * no target when it ends.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

public class VacantPageAnimator
{

    /**
     * The same helper object as host, seen as a BookListHost so that findSubtitle can be used on
     * row views.
     */
    private BookListHost listView = null;

    private ListViewHelper host = null;


    /**
     * The helper passed in must also implement BookListHost, or the cast throws
     * ClassCastException.
     */
    public VacantPageAnimator( final ListViewHelper host )
    {
        this.listView = (BookListHost) host;
        this.host = host;

    }

    public void startLandingAnimation( final View view )
    {
        if ( KReaderLog.enabled )
            KReaderLog.debug( "moveLandingAnimation" );

        if ( view == null )
            return;

        // The object is not kept; constructing it starts the animation on the view.
        new LandingAnimation( true, view );
    }

    public void startVacantAnimation(
            final View view,
            final View up,
            final View down )
    {
        if ( KReaderLog.enabled )
            KReaderLog.debug( "moveVacantAnimation" );

        if ( view == null )
            return;

        // The neighbours are handled before the view itself starts sliding up.
        startVacantAnimationNear( up, down );

        new VacantUpAnimation( true, view );

    }

    public void startVacantAnimationNear(
            final View up,
            final View down )
    {
        if ( KReaderLog.enabled )
            KReaderLog.debug( "moveVacantAnimationNear" );

        TextView t;
        if ( down != null )
        {
            t = this.listView.findSubtitle( down );
            if ( t != null )
            {
                Object tag = down.getTag();
                boolean downFlag = false;
                if ( tag != null )
                    downFlag = "AnimationVacantDown".equals( down.getTag().toString() );

                if ( !downFlag )
                {
                    new VacantDownAnimation( true, down );
                }
            }
        }

        if ( up == null )
        {
            return;
        }

        t = this.listView.findSubtitle( up );
        if ( t == null )
        {
            return;
        }

        // An up neighbour that has a subtitle loses any animation attached to it.
        up.setAnimation( null );
    }

    public void resetVisibleAnimations( final View targetView )
    {
        // Clears the animation state of every visible row except the target view and its neighbours
        int topMarkInvisible = this.host.getFirstVisiblePositionUi();

        int bottomMarkInvisible;

        View childInvisible;

        // The last visible position is read again on each pass, so the loop follows the list if it
        // scrolls meanwhile.
        while ( topMarkInvisible <= this.host.getLastVisiblePositionUi() )
        {
            final int top = this.host.getFirstVisiblePositionUi();
            View topNext;
            // At the first visible position there is no row above to use, so the row stands in for
            // its own upper neighbour.
            if ( topMarkInvisible <= top )
            {
                topNext = this.host.getChildAtPosition( topMarkInvisible );
            }
            else
            {
                topNext = this.host.getChildAtPosition( topMarkInvisible - 1 );
            }

            childInvisible = this.host.getChildAtPosition( topMarkInvisible );

            bottomMarkInvisible = this.host.getLastVisiblePositionUi();
            View bottomNext;
            // At the last visible position the row likewise stands in for its own lower neighbour.
            if ( topMarkInvisible >= bottomMarkInvisible )
            {
                bottomNext = this.host.getChildAtPosition( topMarkInvisible );
            }
            else
            {
                bottomNext = this.host.getChildAtPosition( topMarkInvisible + 1 );
            }

            boolean keep = false;
            if ( targetView != null )
            {
                // For example, with rows 3 to 5 visible and the target at 4, row 3 matches through
                // bottomNext, row 4 directly and row 5 through topNext, so all three are kept.
                keep = ( childInvisible != null && childInvisible.equals( targetView ) )
                        || ( topNext != null && topNext.equals( targetView ) )
                        || ( bottomNext != null && bottomNext.equals( targetView ) );
            }

            if ( !keep )
            {
                childInvisible.setAnimation( null );
                childInvisible.setTag( null );
            }

            topMarkInvisible++;
        }

        // The selection is cleared after the rows have been reset.
        this.host.clearSelection();
    }

    protected abstract class BaseAnimationSet extends AnimationSet
    {

        public BaseAnimationSet( final boolean shareInterpolator,
                final View view )
        {

            super( shareInterpolator );
            // Default timing for each subclass; LandingAnimation overrides it.
            setDuration( 100 );
            setFillEnabled( true );
            // Fill-after keeps the view at its end offset or scale once the animation finishes.
            setFillAfter( true );

            setZAdjustment( Animation.ZORDER_TOP );

            // applyTo runs inside the base constructor, before the subclass constructor body runs.
            applyTo( view );
        }

        protected abstract void applyTo( View view );
    }

    class LandingAnimation extends BaseAnimationSet
    {

        @Override
        protected void applyTo( final View view )
        {
            final Animation animationFadeIn = new AlphaAnimation( 0, 0.8F );
            final Animation animationScaling = new ScaleAnimation( 0.1f, 1, 0.1f, 1 );

            addAnimation( animationFadeIn );
            addAnimation( animationScaling );

            setFillBefore( true );
            // 250 ms replaces the 100 ms default set by the base constructor.
            setDuration( 250 );

            view.startAnimation( this );

            // When the landing ends, every visible row is reset with a null target, so none of
            // them is kept.
            setAnimationListener( new LandingAnimationListener() );
        }

        public LandingAnimation( final boolean shareInterpolator, final View view )
        {
            super( shareInterpolator, view );
        }

        class LandingAnimationListener implements AnimationListener
        {

            @Override
            public void onAnimationStart( final Animation s )
            {
            }

            @Override
            public void onAnimationRepeat( final Animation arg0 )
            {
            }

            @Override
            public void onAnimationEnd( final Animation arg0 )
            {
                resetVisibleAnimations( null );
            }
        }

    }

    class VacantUpAnimation extends BaseAnimationSet
    {

        @Override
        protected void applyTo( final View view )
        {

            Object object = view.getTag();
            final boolean upFlag = "AnimationVacantUp".equals( object != null ? view.getTag().toString() : "" );

            // A row already tagged as slid up gets no new animation; the set is built but never
            // started.
            if ( upFlag )
            {
                return;
            }

            // The offset is half the height in integer division, so a 121 px row moves 60 px up.
            final Animation slideUp = new TranslateAnimation( 0, 0, 0, -( view.getHeight() / 2 ) );

            addAnimation( slideUp );

            view.setTag( "AnimationVacantUp" );

            view.startAnimation( this );
        }

        public VacantUpAnimation( final boolean shareInterpolator, final View view )
        {
            super( shareInterpolator, view );
        }
    }

    class VacantDownAnimation extends BaseAnimationSet
    {

        @Override
        protected void applyTo( final View view )
        {
            final Animation slideDown = new TranslateAnimation( 0, 0, 0, view.getHeight() / 2 );

            addAnimation( slideDown );

            // The tag is what startVacantAnimationNear checks to avoid sliding this row down
            // twice.
            view.setTag( "AnimationVacantDown" );

            view.startAnimation( this );
        }

        public VacantDownAnimation( final boolean shareInterpolator, final View view )
        {
            super( shareInterpolator, view );
        }
    }

}
