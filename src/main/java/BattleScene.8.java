import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * 对战主场景：持有地图格子与场上单位，负责光标与视口滚动、格子状态写入、
 * 单位信息提示文本的显示，以及 AI 单位的行动规划。
 */
public final class BattleScene extends BaseScreen {

    /** 图片资源。 */
    public Picture headerPicture;
    /** 图片资源。 */
    public Picture footerPicture;
    /** 图片资源。 */
    public Picture iconPicture;

    /** 演员：选中标记。 */
    public Actor selectionActor;
    /** 物品图标所在的演员。 */
    public Actor itemImages;
    /** 演员：范围显示。 */
    public Actor rangeActor;
    /** 演员：路径显示。 */
    public Actor pathActor;
    /** 演员：效果显示。 */
    public Actor effectActor;
    /** 光标标记。 */
    public Actor cellMarker;

    /** 场上全部单位。 */
    public Vector units = new Vector();
    /** 正在由 AI 规划的单位。 */
    public Unit activeUnit;
    /** AI 规划完成后镜头跟随的单位。 */
    public Unit focusedUnit;
    /** 当前选中、等待收尾的单位。 */
    public Unit activeEntry;
    /** 光标所在格子的单位。 */
    public Unit hoverUnit;
    /** 单位。 */
    public Unit lastUnit;
    /** 计数值。 */
    public int stepCount;
    /** AI 计算时的候选目标列表。 */
    public Unit[] allPieces;
    /** 基础值。 */
    public static byte baseLevel = 38;
    /** 视口宽度。 */
    public int viewWidth;
    /** 视口高度。 */
    public int viewHeight;
    /** 视口横向基准。 */
    private int cursorX;
    /** 视口纵向基准。 */
    private int cursorY;
    /** 菜单模式。 */
    private byte menuMode;
    /** 游戏模式。 */
    public byte gameMode;
    /** 各阵营所属的同盟编号。 */
    public byte[] activeIndices = { 0, 0, 1 };
    /** 当前行动阵营。 */
    public byte offsetX;
    /** AI 是否正在规划。 */
    public boolean aiDirty;
    /** 棋盘是否改变。 */
    public boolean boardChanged;
    /** 当前横向滚动量。 */
    private int scrollX;
    /** 当前纵向滚动量。 */
    private int scrollY;
    /** 光标列。 */
    public int cursorCol;
    /** 光标行。 */
    public int cursorRow;
    /** AI 选定的辅助技能。 */
    private Gate unit_TARGET_TILE;
    /** AI 选定的原地技能。 */
    private Gate pendingTile;
    /** 格子状态图。 */
    public byte[][] tileMap;
    /** 地图行数。 */
    public int mapCols;
    /** 地图列数。 */
    public int columnCount;
    /** 地图像素宽度。 */
    private int pixelWidth;
    /** 地图像素高度。 */
    private int pixelHeight;
    /** 可达范围图。 */
    public byte[][] attrMap;
    /** 目标方向的路径图。 */
    private byte[][] threatMap;
    /** 打开提示前的菜单模式。 */
    private byte lastLevel2;
    /** 头像面板高度。 */
    private int panelHeight;
    /** 可显示的文本行数。 */
    private int scrollStep;
    /** 文本首行下标。 */
    private int scrollPos;
    /** 文本行高。 */
    private int lineHeight;
    /** 文本是否滚动完毕。 */
    private static boolean scrollDone;
    /** 文本淡入淡出计时。 */
    private static short frameCounter;
    /** 分行后的提示文本。 */
    private String[] lines;
    /** 提示文本显示前的等待帧数。 */
    private int cooldown;
    /** 提示中的头像。 */
    private Picture dialogMenu;
    /** 提示所属的单位。 */
    private Unit infoPiece;
    /** 待播效果表。 */
    public static Vector EFFECTS_LIST;
    /** 是否查看模式。 */
    private boolean inspectMode;
    /** 是否已开始行动。 */
    private boolean combatStarted;
    /** 各事件表的已使用标记位。 */
    private int[] actionCounts;
    /** 地图事件表。 */
    private static byte[][] effectTable;
    /** 每次滚动的最小步长。 */
    private int stepMin;
    /** 每次滚动的最大步长。 */
    private int stepMax;
    /** 按格子索引的单位表。 */
    private Unit[][] unitGrid;
    /** AI 规划后的下一步骤。 */
    private byte move_action_delay;
    /** AI 选定的目标列。 */
    private int targetX;
    /** AI 选定的目标行。 */
    private int targetY;
    /** AI 选定的攻击对象。 */
    private Unit primaryTarget;
    /** AI 选定的技能对象。 */
    private Unit attackTargetUnit;
    /** 与当前阵营同盟的单位。 */
    private Unit[] path;
    /** 与当前阵营敌对的单位。 */
    private Unit[] pathAlt;
    /** 目标格子上挡路的单位。 */
    private Unit disIndexChosen;
    /** 每个候选单位的评分数据：列、行、分数、距离、扣分。 */
    private int[][] costMap;
    /** 最高评分。 */
    private int maxScore;
    /** 前进方向的目标列。 */
    private int targetX2;
    /** 前进方向的目标行。 */
    private int targetY2;
    /** 各列是否需要重绘。 */
    private boolean[] columnDirty;

    /**
     * 显示一段提示文本；给出单位时同时弹出单位信息并显示其头像。
     *
     * @param pieceInfo 单位，可为 null
     * @param msg       待显示文本
     */
    public final void showPieceInfo( Unit pieceInfo, String msg ) {
        cooldown = 5;
        lastLevel2 = menuMode;
        if ( pieceInfo != null ) {
            String infoDescript = pieceInfo.info.title;
            Unit onMouse = pieceInfo;
            StringBuffer buffer = new StringBuffer();
            buffer.append( new StringBuffer().append( BaseScreen.text( 20 ) )
                    .append( String.valueOf( onMouse.level + 1 ) ).append( "\n" ).toString() ); //$NON-NLS-1$
            buffer.append( new StringBuffer().append( BaseScreen.text( 39 ) )
                    .append( Unit.statusOf( onMouse ) ).append( "\n" ).toString() ); //$NON-NLS-1$
            Dialog datas = createTextButton( infoDescript,
                    buffer.toString(), screenHeight, 2000 );
            datas.color = DisplayManager.accentColor;
            BaseScreen.host.show( datas );
            this.infoPiece = pieceInfo;
            this.infoPiece.sprite.loop = 1;
            this.infoPiece.sprite.bind( this.infoPiece, (byte) 4, true );
            this.infoPiece.sprite.action = 3;
            this.infoPiece.sprite.speed = 1;
            this.infoPiece.sprite.frame = 0;
            this.infoPiece.sprite.tick = 0;
            this.infoPiece.sprite.delay = 8;
            dialogMenu = loadPortrait( (int) pieceInfo.portraitId() );
        }

        lineHeight = DisplayManager.fontHeight;
        if ( pieceInfo != null ) {
            if ( dialogMenu != null ) {
                panelHeight = dialogMenu.height;
            } else {
                panelHeight = 24;
            }
        } else {
            panelHeight = 0;
        }
        scrollStep = ( screenHeight - panelHeight ) / lineHeight;
        lines = BaseScreen.wrap( msg, screenWidth, DisplayManager.font );
        scrollPos = 0;
        frameCounter = 0;
        scrollDone = false;
        BaseScreen.host.refresh();
        setPhase( (byte) 35 );
    }

    /**
     * 绘制场景、单位头像与淡入淡出的提示文本。
     *
     * @param g 画布
     */
    private void paintMessages( Graphics g ) {
        paintScene( g );
        if ( BaseScreen.host.current != this ) {
            return;
        }
        g.setFont( DisplayManager.font );
        if ( infoPiece != null ) {
            infoPiece.sprite.draw( g, screenWidth - 12 - 5, screenHeight );
            g.setClip( 0, 0, screenWidth, screenHeight );
            if ( dialogMenu != null ) {
                dialogMenu.draw( g, 0, screenHeight, 36 );
            }
        }
        if ( cooldown > 0 )
            return;
        if ( frameCounter >= 108 )
            return;
        int clipHeight = lines.length - scrollPos;
        int height = 0;
        if ( clipHeight < scrollStep ) {
            height = ( scrollStep - clipHeight ) * lineHeight >> 1;
        }
        for ( int i = 0; i < scrollStep; i++ ) {
            int color = DisplayManager.textColor;
            // 前 24 帧淡入，84 到 108 帧淡出
            if ( frameCounter < 24 ) {
                color = blendColor(
                        DisplayManager.backgroundColor, color, frameCounter, 24 );
            }
            if ( frameCounter >= 84 && frameCounter < 108 ) {
                int t = frameCounter - 84;
                color = blendColor( color,
                        DisplayManager.backgroundColor, t, 24 );
            }
            g.setColor( color );
            if ( i + scrollPos < lines.length ) {
                g.drawString( lines[ i + scrollPos ], centerX, height, 17 );
            }
            height += lineHeight;
        }
    }

    /**
     * 从模板复制出一个效果演员（无模板时新建），放到指定位置并加入待播效果表。
     *
     * @param src    模板演员，可为 null
     * @param x      X
     * @param y      y
     * @param scaleH 未使用
     * @param scaleV 未使用
     * @param layer  未使用
     * @param size   未使用
     * @param f      未使用
     * @return Actor 新建的演员
     */
    public static Actor newSprite( Actor src, int x, int y, int scaleH, int scaleV,
                                   int layer, int size, byte f ) {
        Actor newSprite = null;
        byte init_status = 6;
        int delay = 0;
        int xPivot = -1;
        byte yOffset = 0;
        byte xOffset = 0;
        Actor a;
        if ( src != null ) {
            a = newSprite = new Actor( src );
        } else {
            a = newSprite = new Actor( 0, 0 );
        }
        a.type = init_status;
        a.phase = xPivot;
        a.frameDelay = (short) delay;
        a.bounceX = xOffset;
        a.bounceY = yOffset;
        a.counter = 0;
        a.stopAtEnd = true;
        a.setPosition( x, y );
        EFFECTS_LIST.addElement( a );
        return newSprite;
    }

    /**
     * 结束当前选中单位的行动：触发所在格子的事件并更新格子状态，
     * 若所有单位都已行动则结束回合，最后清理选中状态。
     */
    private void endSelection() {
        if ( ( activeEntry != null ) && ( activeEntry.team == 0 ) ) {
            if ( combatStarted ) {
                boolean canAct = true;
                if ( Stats.cellValue( (int) activeEntry.col, (int) activeEntry.row,
                        (byte) 0 ) == 1 ) {
                    if ( !inspectMode ) {
                        canAct = false;
                    }
                }
                if ( canAct ) {
                    Unit pathCategory = activeEntry;
                    BattleScene gsv = this;
                    if ( effectTable != null ) {
                        for ( int i = 0; i < effectTable.length; i++ ) {
                            byte instances = effectTable[ i ][ 0 ];
                            byte pieceCategory = effectTable[ i ][ 1 ];
                            byte enemyCategory = effectTable[ i ][ 2 ];
                            if ( pathCategory.col != pieceCategory || pathCategory.row != enemyCategory )
                                continue;

                            // 每条事件只触发一次
                            if ( ( gsv.actionCounts[ 2 ] & 1 << i ) == 0 ) {
                                if ( instances != 2 && instances != 4 ) {
                                    if ( instances != 1 && instances != 3 ) {
                                        break;
                                    }
                                    byte targetEffect = effectTable[ i ][ 3 ];
                                    if ( targetEffect < 0 ) {
                                        gsv.addEventEntry( null,
                                                BaseScreen.text( 22 ),
                                                pathCategory,
                                                null,
                                                DisplayManager.accentColor,
                                                -1 );
                                        gsv.markVisited( 2, i );
                                        break;
                                    }
                                    boolean destory = gsv.tryAttack( pathCategory,
                                            Gate.fromId( targetEffect ) );
                                    if ( destory ) {
                                        gsv.markVisited( 2, i );
                                    }
                                    break;
                                }
                                int eventValue = ( effectTable[ i ][ 3 ] & 0x000000FF ) << 24
                                        | ( effectTable[ i ][ 4 ] & 0x000000FF ) << 16
                                        | ( effectTable[ i ][ 5 ] & 0x000000FF ) << 8
                                        | ( effectTable[ i ][ 6 ] & 0x000000FF );
                                Unit.award( eventValue );
                                gsv.addEventEntry( BaseScreen.text( 51 ),
                                        new StringBuffer().append( eventValue ).append( BaseScreen.text( 52 ) ).toString(),
                                        pathCategory,
                                        null,
                                        DisplayManager.accentColor,
                                        -1 );
                                gsv.markVisited( 2, i );
                            }
                            break;
                        }
                    }
                    setCell( (int) activeEntry.col, (int) activeEntry.row );
                }
            }
            // 所有单位都已行动时结束回合
            boolean allPassed = true;
            int count = units.size();
            for ( int i = 0; i < count; i++ ) {
                Unit pathCategory = (Unit) units.elementAt( i );
                if ( pathCategory != null ) {
                    if ( !pathCategory.hasFlag( (byte) 1 ) && pathCategory.team == 0
                            && pathCategory.state != 2 ) {
                        allPassed = false;
                        break;
                    }
                }
            }
            if ( allPassed ) {
                finishTurn();
            }
        }
        inspectMode = false;
        combatStarted = false;
        activeEntry = null;
    }

    /**
     * 把格子的当前值写入格子状态图，并标记所有列需要重绘。
     *
     * @param c 格子 X
     * @param r 格子 y
     */
    public final void setCell( int c, int r ) {
        byte v;
        if ( ( v = lookupCell( c, r ) ) < 0 ) {
            return;
        }
        tileMap[ r ][ c ] = v;
        for ( int k = 0; k < columnDirty.length; k++ ) {
            columnDirty[ k ] = true;
        }
    }

    /**
     * 查询格子的值；格子无效时返回 -1。
     *
     * @param c 格子 X
     * @param r 格子 y
     * @return byte 格子值
     */
    private static byte lookupCell( int c, int r ) {
        if ( Stats.cellValue( c, r, (byte) 0 ) == 0 )
            return -1;
        byte val;
        if ( ( val = Stats.cellValue( c, r, (byte) 1 ) ) < 0 ) {
            return val;
        }
        return val;
    }

    /**
     * 把物品交给单位，并弹出相应的提示。
     *
     * @param enermy 接收物品的单位
     * @param habit  物品
     * @return boolean 是否成功
     */
    public final boolean tryAttack( Unit enermy, Gate habit ) {
        if ( enermy != null && habit != null ) {
            if ( enermy.addItem( habit ) ) {
                addEventEntry( BaseScreen.text( 51 ), habit.data.name, enermy,
                        itemImages.frames[ Unit.indexOf( habit ) ],
                        DisplayManager.accentColor, -1 );
                return true;
            } else if ( Gate.isSpecial( habit ) ) {
                addEventEntry( BaseScreen.text( 51 ),
                        new StringBuffer().append( habit.data.name )
                                .append( "\n" ).append( BaseScreen.text( 53 ) )
                                .append( BaseScreen.format( 55, BaseScreen.text( 59 ) ) )
                                .toString(), //$NON-NLS-1$
                        enermy,
                        itemImages.frames[ Unit.indexOf( habit ) ],
                        DisplayManager.accentColor, -1 );
                return true;
            } else {
                addEventEntry( null, BaseScreen.format( 66, BaseScreen.text( 59 ) ),
                        enermy,
                        itemImages.frames[ Unit.indexOf( habit ) ],
                        DisplayManager.accentColor, -1 );
            }
        }
        return false;
    }

    /**
     * 标记事件表的指定行已使用。
     *
     * @param b  未使用，总是记在第 2 组
     * @param id 行号
     */
    private void markVisited( int b, int id ) {
        actionCounts[ 2 ] |= 1 << id;
    }

    /**
     * 移动光标到指定格子，并把视口直接对准该格子中心。
     *
     * @param x 目标格子 X
     * @param y 目标格子 y
     */
    public final void setCursor( int x, int y ) {
        centerOn( x, y );
        setScrollTarget( ( x << 4 ) + 8, ( y << 4 ) + 8 );
    }

    /**
     * 按像素坐标直接设定视口滚动量。
     *
     * @param x 目标像素 X
     * @param y 目标像素 y
     */
    private void setScrollTarget( int x, int y ) {
        scrollX = clampScrollX( x );
        scrollY = clampScrollY( y );
    }

    /**
     * 把光标移到指定格子并更新光标下的单位（不滚动视口）。
     *
     * @param x 目标格子 X
     * @param y 目标格子 y
     */
    public final void centerOn( int x, int y ) {
        cursorCol = x;
        cursorRow = y;
        cellMarker.setPosition( x << 4, y << 4 );
        hoverUnit = pieceAt( cursorCol, cursorRow );
    }

    /** 是否已滚动到目标位置。 */
    public boolean atTarget;

    /**
     * 平滑地朝目标像素移动视口，每次走剩余距离的一半，并限制在最小、最大步长之间。
     *
     * @param x 目标像素 X
     * @param y 目标像素 y
     */
    private void scrollToward( int x, int y ) {
        atTarget = true;
        int ctx = clampScrollX( x );
        int cty = clampScrollY( y );
        int diffX = ctx - scrollX;
        int diffY = cty - scrollY;
        if ( diffX != 0 ) {
            int inc = diffX / 2;
            if ( diffX < 0 ) {
                if ( inc > -stepMin ) {
                    inc = -stepMin;
                } else if ( inc < -stepMax ) {
                    inc = -stepMax;
                }
            } else {
                if ( inc < stepMin ) {
                    inc = stepMin;
                } else if ( inc > stepMax ) {
                    inc = stepMax;
                }
            }
            scrollX += inc;
            atTarget = false;
        }
        if ( diffY != 0 ) {
            int inc = diffY / 2;
            if ( diffY < 0 ) {
                if ( inc > -stepMin ) {
                    inc = -stepMin;
                } else if ( inc < -stepMax ) {
                    inc = -stepMax;
                }
            } else {
                if ( inc < stepMin ) {
                    inc = stepMin;
                } else if ( inc > stepMax ) {
                    inc = stepMax;
                }
            }
            scrollY += inc;
            atTarget = false;
        }
    }

    /**
     * 由目标像素算出横向滚动量，防止地图被拖出屏幕；地图比视口窄时居中。
     *
     * @param ctx 目标像素 X
     * @return int 滚动量
     */
    private int clampScrollX( int ctx ) {
        if ( pixelWidth > viewWidth ) {
            ctx = cursorX - ctx;
            if ( ctx > 0 ) {
                ctx = 0;
            } else if ( ctx < viewWidth - pixelWidth ) {
                ctx = viewWidth - pixelWidth;
            }
        } else {
            ctx = ( viewWidth - pixelWidth ) / 2;
        }
        return ctx;
    }

    /**
     * 由目标像素算出纵向滚动量，防止地图被拖出屏幕；地图比视口矮时居中。
     *
     * @param cty 目标像素 y
     * @return int 滚动量
     */
    private int clampScrollY( int cty ) {
        if ( pixelHeight > viewHeight ) {
            cty = cursorY - cty;
            if ( cty > 0 ) {
                cty = 0;
            } else if ( cty < viewHeight - pixelHeight ) {
                cty = viewHeight - pixelHeight;
            }
        } else {
            cty = ( viewHeight - pixelHeight ) / 2;
        }
        return cty;
    }

    /**
     * 返回指定格子上的单位；有格子索引表时直接查表。
     *
     * @param cursorCol 格子 X
     * @param cursorRow 格子 y
     * @return Unit 单位实例，没有时为 null
     */
    public final Unit pieceAt( int cursorCol, int cursorRow ) {
        if ( unitGrid != null ) {
            if ( cursorCol < 0 || cursorCol >= columnCount )
                return null;
            if ( cursorRow < 0 || cursorRow >= mapCols )
                return null;
            return unitGrid[ cursorCol ][ cursorRow ];
        } else {
            int count = units.size();
            for ( int i = 0; i < count; i++ ) {
                Unit pc = (Unit) units.elementAt( i );
                byte tmpCol, tmpRow;
                // 移动中的单位按出发格计算
                if ( pc.state == 1 ) {
                    tmpCol = pc.fromCol;
                    tmpRow = pc.fromRow;
                } else {
                    tmpCol = pc.col;
                    tmpRow = pc.row;
                }
                if ( cursorCol == tmpCol && cursorRow == tmpRow ) {
                    if ( !pc.hasFlag( (byte) 1 ) )
                        return pc;
                }
            }
            return null;
        }
    }

    /**
     * 按类型编号查找单位。
     *
     * @param id 类型编号
     * @return Unit 单位实例，没有时为 null
     */
    public final Unit findByType( byte id ) {
        int count = units.size();
        for ( int i = 0; i < count; i++ ) {
            Unit unit = (Unit) units.elementAt( i );
            if ( unit.typeId() == id ) {
                return unit;
            }
        }
        return null;
    }

    /**
     * 收集所属势力为 2 的全部单位。
     *
     * @return Vector 单位列表
     */
    private Vector playerPieces() {
        Vector pieces = new Vector();
        int count = units.size();
        for ( int i = 0; i < count; i++ ) {
            Unit unit = (Unit) units.elementAt( i );
            if ( unit.info.faction == 2 )
                pieces.addElement( unit );
        }
        return pieces;
    }

    /**
     * 统计状态为 0 且可用的单位数，可按阵营过滤。
     *
     * @param x    未使用
     * @param y    未使用
     * @param feat 阵营，-1 表示不过滤
     * @return int 单位数
     */
    private int countPieces( int x, int y, byte feat ) {
        int tmpCount = 0;
        int count = units.size();
        for ( int k = 0; k < count; k++ ) {
            Unit unit = (Unit) units.elementAt( k );
            if ( !unit.hasFlag( (byte) 1 ) ) {
                if ( 0 == unit.state ) {
                    if ( feat == -1 || unit.team == feat )
                        tmpCount++;
                }
            }
        }
        return tmpCount;
    }

    /**
     * 按状态和阵营筛选单位；游戏模式 20 时也包括不可用的单位。
     *
     * @param x    未使用
     * @param y    状态，-1 表示不过滤
     * @param side 阵营，-1 表示不过滤
     * @return Unit[] 单位数组
     */
    public final Unit[] piecesOf( int x, int y, byte side ) {
        Vector list = new Vector();
        int count = units.size();
        for ( int k = 0; k < count; k++ ) {
            Unit unit = (Unit) units.elementAt( k );
            if ( ( gameMode == 20 || !unit.hasFlag( (byte) 1 ) ) && ( y == -1 || y == unit.state )
                    && ( side == -1 || unit.team == side ) ) {
                list.addElement( unit );
            }
        }
        Unit tpiece[] = new Unit[ list.size() ];
        list.copyInto( tpiece );
        return tpiece;
    }

    /**
     * 收集与指定阵营同盟的可用单位。
     *
     * @param x    未使用
     * @param y    未使用
     * @param side 阵营，-1 表示不过滤
     * @return Unit[] 单位数组
     */
    private Unit[] enemyPieces( int x, int y, byte side ) {
        Vector list = new Vector();
        int count = units.size();
        for ( int k = 0; k < count; k++ ) {
            Unit unit = (Unit) units.elementAt( k );
            if ( !unit.hasFlag( (byte) 1 ) )
                if ( ( side == -1 ) || ( activeIndices[ unit.team ] == activeIndices[ side ] ) ) {
                    list.addElement( unit );
                }
        }
        Unit tpiece[] = new Unit[ list.size() ];
        list.copyInto( tpiece );
        return tpiece;
    }

    /**
     * 为 AI 单位规划本回合行动：先评估全图目标决定前进方向，
     * 再对可达格子逐个评估技能、目标和站位，最后移动镜头。
     *
     * @param AIUnit AI 单位
     */
    private void planAiMove( Unit AIUnit ) {
        activeUnit = AIUnit;
        aiDirty = true;
        clearGrid( attrMap, 0 );
        activeUnit.markReach( attrMap );
        boardChanged = false;
        BattleScene self = this;
        // 重建按格子索引的单位表
        unitGrid = null;
        self.unitGrid = new Unit[ self.columnCount ][ self.mapCols ];
        int count = self.units.size();
        for ( int i = 0; i < count; i++ ) {
            Unit unit = (Unit) self.units.elementAt( i );
            if ( !unit.hasFlag( (byte) 1 ) ) {
                byte tmpCol, tmpRow;
                if ( unit.state == 1 ) {
                    tmpCol = unit.fromCol;
                    tmpRow = unit.fromRow;
                } else {
                    tmpCol = unit.col;
                    tmpRow = unit.row;
                }
                self.unitGrid[ tmpCol ][ tmpRow ] = unit;
            }
        }
        path = enemyPieces( -1, -1, offsetX );
        pathAlt = enemyPieces( -1, -1, offsetX == 2 ? (byte) 0
                : (byte) 2 );
        int buflen = 0;
        costMap = new int[ pathAlt.length + path.length ][ 5 ];
        maxScore = 0;
        // [0] 最近目标距离，[1] 最近同盟目标距离，[2] 最近敌对目标距离
        int tpaths[] = new int[ 4 ];
        tpaths[ 0 ] = 10000;
        tpaths[ 1 ] = 10000;
        tpaths[ 2 ] = 10000;
        targetX2 = -1;
        targetY2 = -1;
        for ( int j = 0; j < path.length + pathAlt.length; j++ ) {
            Unit temp = null;
            if ( j >= path.length ) {
                if ( activeUnit.leader != null ) {
                    temp = pathAlt[ j - path.length ];
                    if ( temp != null ) {
                        costMap[ buflen ][ 2 ] += Unit.evaluate( temp, temp.col,
                                temp.row,
                                null ) << 1;
                    }
                }
            } else {
                temp = path[ j ];
            }
            if ( temp != null ) {
                costMap[ buflen ][ 0 ] = temp.col;
                costMap[ buflen ][ 1 ] = temp.row;
                if ( activeIndices[ temp.team ] == activeIndices[ offsetX ] ) {
                    Unit st[] = findUnitsInRange( temp, 1, 3, (byte) 0, null );
                    for ( int i = 0; i < st.length; i++ ) {
                        if ( st[ i ].state == 4 )
                            continue;
                        costMap[ buflen ][ 2 ] += Unit.evaluate( st[ i ],
                                st[ i ].col,
                                st[ i ].row, temp );
                    }
                }

                if ( costMap[ buflen ][ 2 ] > 0 ) {
                    costMap[ buflen ][ 4 ] += Unit.evaluate( temp, temp.col,
                            temp.row,
                            null );
                    costMap[ buflen ][ 4 ] += temp.pressure;
                    if ( costMap[ buflen ][ 2 ] > maxScore ) {
                        maxScore = costMap[ buflen ][ 2 ];
                    }
                    costMap[ buflen ][ 3 ] = Math.abs( temp.col
                            - activeUnit.col )
                            + Math.abs( temp.row - activeUnit.row );
                    if ( costMap[ buflen ][ 3 ] < 1 )
                        costMap[ buflen ][ 3 ] = 1;
                    if ( costMap[ buflen ][ 3 ] < tpaths[ 0 ] ) {
                        tpaths[ 0 ] = costMap[ buflen ][ 3 ];
                    }

                    if ( activeIndices[ temp.team ] == activeIndices[ activeUnit.team ] ) {
                        if ( costMap[ buflen ][ 3 ] < tpaths[ 1 ] )
                            tpaths[ 1 ] = costMap[ buflen ][ 3 ];
                    } else {
                        if ( costMap[ buflen ][ 3 ] < tpaths[ 2 ] )
                            tpaths[ 2 ] = costMap[ buflen ][ 3 ];
                    }
                } else {
                    costMap[ buflen ][ 2 ] = -6666;
                }
            } else {
                costMap[ buflen ][ 2 ] = -6666;
            }

            buflen++;
        }

        // 有首领时取分数最高者，否则取分数最低者
        int key = -1;
        int scoreMax = -6666;
        int scoreMin = 10000;
        for ( int a = 0; a < buflen; a++ ) {
            if ( costMap[ a ][ 2 ] > -6666 || activeUnit.leader == null ) {
                if ( costMap[ a ][ 2 ] > 0 ) {
                    if ( activeUnit.leader == null ) {
                        costMap[ a ][ 2 ] = costMap[ a ][ 2 ]
                                * ( costMap[ a ][ 3 ] - tpaths[ 0 ] )
                                / costMap[ a ][ 3 ];

                    } else {
                        costMap[ a ][ 2 ] = costMap[ a ][ 2 ]
                                * tpaths[ 0 ] / costMap[ a ][ 3 ];

                    }
                }

                costMap[ a ][ 2 ] -= costMap[ a ][ 4 ];

                if ( activeUnit.leader != null ) {
                    if ( costMap[ a ][ 2 ] > scoreMax ) {
                        scoreMax = costMap[ a ][ 2 ];
                        key = a;
                    }
                } else {
                    if ( costMap[ a ][ 2 ] < scoreMin ) {
                        scoreMin = costMap[ a ][ 2 ];
                        key = a;
                    }
                }
            }
        }
        if ( key != -1 ) {
            int value = Unit.evaluate( activeUnit, activeUnit.col,
                    activeUnit.row, null );
            if ( key < path.length ) {
                path[ key ].pressure = (short) ( path[ key ].pressure + value );
            } else {
                pathAlt[ key - path.length ].pressure = (short) ( pathAlt[ key - path.length ].pressure + value );
            }
            targetX2 = costMap[ key ][ 0 ];
            targetY2 = costMap[ key ][ 1 ];
            clearGrid( threatMap, 0 );
            Unit.floodFill( threatMap,
                    targetX2,
                    targetY2,
                    10
                    , -1, activeUnit.movement.range, offsetX, false,
                    activeUnit.movement.mode
            );
        }

        int maxSuitable = -10000;
        int operation = -1;

        // 逐个评估前四个技能在每个可达格子上的得分
        targetX = activeUnit.col;
        targetY = activeUnit.row;
        for ( int a = 0; a < activeUnit.skills.size(); a++ ) {
            if ( a > 3 )
                break;
            Gate gate = (Gate) activeUnit.skills
                    .elementAt( a );

            Gate recalAction = gate;
            Gate replanAction = null;

            Gate retreatAction = null;

            if ( Unit.canUse( activeUnit, gate, (byte) 0 ) )
                retreatAction = gate;
            if ( !Unit.canUse( activeUnit, gate, (byte) 3 ) ) {
                recalAction = null;
            }
            if ( gate.kind() == 2 && activeUnit.supports( gate.kind() ) ) {
                if ( gate.data.hasFlag( 28 )
                        && !gate.data.hasFlag( 25 ) )
                    replanAction = gate;
            }

            for ( int j = 0; j < attrMap.length; j++ ) {
                for ( int i = 0; i < attrMap[ j ].length; i++ ) {
                    if ( attrMap[ j ][ i ] > 0 ) {
                        Unit target = pieceAt( i, j );
                        if ( target == null || target == activeUnit ) {
                            boolean canCure = true;
                            if ( activeUnit.aiMode == 2 ) {
                                if ( target != activeUnit ) {
                                    canCure = false;
                                }
                            }
                            if ( canCure ) {
                                // 对可攻击的目标评分
                                if ( recalAction != null ) {
                                    Unit pieces[] = activeUnit.targetsFrom( activeUnit.leader,
                                            i,
                                            j,
                                            Unit.param( recalAction, 4 ),
                                            Unit.param( recalAction, 5 ),
                                            (byte) 0 );
                                    for ( int pi = 0; pi < pieces.length; pi++ ) {
                                        int tmp = scoreMove( activeUnit,
                                                recalAction, i, j,
                                                pieces[ pi ],
                                                null, null );
                                        if ( tmp > maxSuitable ) {
                                            attackTargetUnit = null;
                                            primaryTarget = pieces[ pi ];
                                            maxSuitable = tmp;

                                            operation = a;
                                            targetX = i;
                                            targetY = j;
                                        }
                                    }
                                }

                                // 对可施放辅助技能的目标评分
                                if ( recalAction == null && replanAction != null ) {
                                    byte min = Unit.param( replanAction,
                                            4 );
                                    byte max = Unit.param( replanAction,
                                            5 );
                                    byte attackValue = Unit.param( replanAction, 0 );
                                    if ( attackValue > 0 ) {
                                        if ( max == 99 ) {
                                            allPieces = this.path;
                                        } else {
                                            allPieces = activeUnit.targetsFrom( activeUnit.leader, i, j,
                                                    min, max, (byte) 2 );
                                        }
                                    } else {
                                        allPieces = null;
                                    }
                                    if ( allPieces != null ) {
                                        for ( int pi = 0; pi < allPieces.length; pi++ ) {
                                            if ( allPieces[ pi ] == activeUnit )
                                                continue;
                                            if ( allPieces[ pi ].hp == allPieces[ pi ].stats[ 6 ] )
                                                continue;
                                            int tmp = scoreMove( activeUnit,
                                                    replanAction, i, j,
                                                    null,
                                                    allPieces[ pi ],
                                                    null );

                                            if ( tmp > maxSuitable ) {
                                                primaryTarget = null;
                                                attackTargetUnit = allPieces[ pi ];
                                                unit_TARGET_TILE = replanAction;

                                                maxSuitable = tmp;

                                                targetX = i;
                                                targetY = j;
                                            }
                                        }
                                    }
                                }

                                // 对原地技能评分
                                if ( retreatAction != null ) {
                                    byte incomings = Unit.bonus( retreatAction, 2 );
                                    if ( incomings > 0 ) {
                                        if ( activeUnit.hp != activeUnit.stats[ 6 ] ) {
                                            int tmp = scoreMove( activeUnit,
                                                    retreatAction, i, j,
                                                    null, null, null );
                                            if ( tmp > maxSuitable ) {
                                                primaryTarget = null;
                                                attackTargetUnit = null;
                                                pendingTile = retreatAction;
                                                maxSuitable = tmp;

                                                targetX = i;
                                                targetY = j;
                                            }
                                        }
                                    }
                                }

                                // 对只移动到该格评分
                                int tmp = scoreMove( activeUnit,
                                        recalAction, i, j, null,
                                        null, null );
                                if ( tmp > maxSuitable ) {
                                    primaryTarget = null;
                                    attackTargetUnit = null;
                                    maxSuitable = tmp;

                                    targetX = i;
                                    targetY = j;
                                }
                            }
                        }
                    }
                }
            }
        }

        if ( activeUnit.aiMode == 1 ) {
            if ( primaryTarget == null && attackTargetUnit == null ) {
                targetX = activeUnit.col;
                targetY = activeUnit.row;
            } else {
                activeUnit.aiMode = 0;
            }
        }
        if ( operation != -1 ) {
            activeUnit.selectSkill( (Gate) activeUnit.skills.elementAt( operation ) );
        }
        disIndexChosen = null;
        // 目标格子被其他单位占用
        Unit liye = pieceAt( targetX, targetY );
        if ( liye != null && liye != activeUnit ) {
            disIndexChosen = liye;
            move_action_delay = 0;
            return;
        }
        int disX = Math.abs( activeUnit.col
                - cursorCol );
        int disY = Math.abs( activeUnit.row
                - cursorRow );
        if ( disX < 8 && disY < 8 ) {
            centerOn( activeUnit.col, activeUnit.row );
        } else {
            setCursor( activeUnit.col, activeUnit.row );
        }
        focusedUnit = activeUnit;
        move_action_delay = 3;
    }

}
