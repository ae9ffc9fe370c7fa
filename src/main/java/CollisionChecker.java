/**
 * Runs one frame of collision and proximity tests over the arrays held in GameMain. Each result is
 * reported through setters on the objects involved. update keeps a fixed order: the player's
 * attack against enemies, enemy attacks against the player, state 0 effects against enemies, state
 * 1 effects against the player, spawner triggers, NPC proximity, item pickups, spawner triggers
 * again, the boss rectangle clamp, and archer activation. Overlaps go through intersects, and most
 * checks also compare the fifth values against tolerance.
 */
public final class CollisionChecker {
   private static GameMain game;
   /**
    * Counts enemies struck by the player's attack in the latest frame that had an attack
    * rectangle; frames without one keep the old count.
    */
   static int hitCount = 0;
   /**
    * How far apart the fifth values of two rectangles may be for them to collide.
    */
   static int tolerance = 10;

   static void update(GameMain gameMainRef) {
      game = gameMainRef;

      try {
         int[] attackRect;
         int i;
         int[] targetRect;
         // Every enemy's hit flag is cleared first, so setHit(true) later marks only hits landed
         // this frame, whether by the player or by an effect.
         for(i = 0; i < GameMain.enemies.length; ++i) {
            GameMain.enemies[i].setHit(false);
         }

         if ((attackRect = GameMain.player.getAttackRect()) != null) {
            hitCount = 0;

            for(i = 0; i < GameMain.enemies.length; ++i) {
               if (GameMain.enemies[i].isActive() && GameMain.enemies[i].isHittable()) {
                  targetRect = GameMain.enemies[i].getBodyRect();
                  // One attack can strike several enemies in the same frame, each receiving hitbox
                  // 0 and adding one to hitCount. With tolerance 10, fifth values 100 and 110
                  // collide but 100 and 111 do not.
                  if (intersects(attackRect, targetRect) && Math.abs(attackRect[4] - targetRect[4]) <= tolerance) {
                     GameMain.player.setStomping(true);
                     GameMain.enemies[i].onHit(GameMain.player.getHitbox(0));
                     GameMain.enemies[i].setHit(true);
                     ++hitCount;
                  }
               }
            }
         }

         for(i = 0; i < GameMain.enemies.length; ++i) {
            GameMain.enemies[i].setAttacking(false);
            int[] enemyAttackRect;
            if (GameMain.enemies[i].isActive() && GameMain.enemies[i].canAttack() && GameMain.player.canBeHurt() && (enemyAttackRect = GameMain.enemies[i].getAttackRect()) != null) {
               targetRect = GameMain.player.getBodyRect();
               if (intersects(enemyAttackRect, targetRect) && Math.abs(enemyAttackRect[4] - targetRect[4]) <= tolerance) {
                  GameMain.enemies[i].setAttacking(true);
                  GameMain.player.takeHit(GameMain.enemies[i].getDamageRect(1));
                  GameMain.player.setHurt(true);
               }
            }
         }

         for(i = 0; i < GameMain.effects.length; ++i) {
            int[] hitRect;
            // State 0 effects strike enemies here, several per effect if they overlap; state 1
            // effects strike the player in the next loop.
            if ((hitRect = GameMain.effects[i].getHitRect()) != null && GameMain.effects[i].state == 0) {
               for(int j = 0; j < GameMain.enemies.length; ++j) {
                  if (GameMain.enemies[j].isActive() && GameMain.enemies[j].isHittable()) {
                     int[] bodyRect = GameMain.enemies[j].getBodyRect();
                     if (intersects(hitRect, bodyRect) && Math.abs(hitRect[4] - bodyRect[4]) <= tolerance) {
                        GameMain.enemies[j].onHit(GameMain.effects[i].getDamageRect());
                        GameMain.enemies[j].setHit(true);
                     }
                  }
               }
            }
         }

         for(i = 0; i < GameMain.effects.length; ++i) {
            if (GameMain.effects[i].isActive() && GameMain.player.canBeHurt() && GameMain.effects[i].state == 1) {
               attackRect = GameMain.effects[i].getHitRect();
               if (attackRect != null && intersects(attackRect, targetRect = GameMain.player.getBodyRect()) && Math.abs(attackRect[4] - targetRect[4]) <= tolerance) {
                  GameMain.player.takeHit(GameMain.effects[i].getDamageRect());
                  GameMain.player.setHurt(true);
               }
            }
         }

         updateTriggers();

         for(i = 0; i < GameMain.npcs.length; ++i) {
            // An NPC is pressed only while the player is strictly within 120 of it and posZ is not
            // negative; every other NPC, inactive ones included, is released.
            if (GameMain.npcs[i].isActive() && GameMain.npcs[i].isWithinRange(GameMain.player.posX, GameMain.player.posY, 120) && GameMain.player.posZ >= 0) {
               GameMain.npcs[i].setPressed(true);
            } else {
               GameMain.npcs[i].setPressed(false);
            }
         }

         for(i = 0; i < GameMain.turrets.length; ++i) {
            int[] itemRect;
            // Items whose state is -2 are skipped; a collected item is passed -2 through setStatus
            // below.
            if (GameMain.turrets[i].isActive() && (itemRect = GameMain.turrets[i].getRect()) != null && GameMain.turrets[i].isActive() && GameMain.turrets[i].state != -2) {
               targetRect = GameMain.player.getBodyRect();
               if (intersects(itemRect, targetRect) && Math.abs(itemRect[4] - targetRect[4]) <= tolerance) {
                  // The amount is GameData.itemValues at the item's type: types 2 and 3 add gold,
                  // 0 adds hp and 1 adds rage; any other type adds nothing but is still passed -2.
                  if (GameMain.turrets[i].type >= 2 && GameMain.turrets[i].type <= 3) {
                     GameMain.player.setGold(GameMain.player.getGold() + GameData.itemValues[GameMain.turrets[i].type]);
                  } else if (GameMain.turrets[i].type == 0) {
                     GameMain.player.setHp(GameMain.player.getHp() + GameData.itemValues[GameMain.turrets[i].type]);
                  } else if (GameMain.turrets[i].type == 1) {
                     GameMain.player.setRage(GameMain.player.getRage() + GameData.itemValues[GameMain.turrets[i].type]);
                  }

                  GameMain.turrets[i].setStatus(-2);
               }
            }
         }

         updateTriggers();

         for(i = 0; i < GameMain.bosses.length; ++i) {
            if (GameMain.bosses[i].isActive()) {
               int[] platformRect = GameMain.bosses[i].getRect();
               // Only bosses of kind below 6 clamp. With the player's x strictly inside the
               // rectangle's span and posY at most its bottom edge (y plus height), posY becomes
               // that edge: rect {100, 50, 80, 30} has edge 80, so a player at x 120, y 70 moves
               // to 80, while one at y 90 stays. Active enemies get the same clamp below.
               if (GameMain.bosses[i].kind < 6) {
                  if (platformRect[1] + platformRect[3] >= GameMain.player.posY && platformRect[0] < GameMain.player.posX && GameMain.player.posX < platformRect[0] + platformRect[2]) {
                     GameMain.player.posY = platformRect[1] + platformRect[3];
                  }

                  for(int j = 0; j < GameMain.enemies.length; ++j) {
                     if (GameMain.enemies[j].isActive()) {
                        if (platformRect[1] + platformRect[3] >= GameMain.enemies[j].y && platformRect[0] < GameMain.enemies[j].x && GameMain.enemies[j].x < platformRect[0] + platformRect[2]) {
                           GameMain.enemies[j].y = platformRect[1] + platformRect[3];
                        }
                     }
                  }
               }
            }
         }

         for(i = 0; i < GameMain.archers.length; ++i) {
            if (GameMain.archers[i].type == 4) {
               // The box is at x cameraX+73 and y shakeOffset+48, 41 wide and 12 high; only
               // overlap is tested, so its fifth value is never compared.
               int[] boxRect = new int[]{GameMain.cameraX + 85 - 12, GameMain.shakeOffset + 180 - 100 - 32, 41, 12, GameMain.shakeOffset + 180};
               targetRect = GameMain.archers[i].getRect();
               if (intersects(boxRect, targetRect)) {
                  GameMain.archers[i].activate();
               }
            }
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

   }

   /**
    * Refreshes each active spawner's touching flag from overlap with the player's body rectangle;
    * inactive spawners keep their flag, and fifth values are not compared.
    */
   private static void updateTriggers() {
      for(int i = 0; i < GameMain.spawners.length; ++i) {
         if (GameMain.spawners[i].isActive()) {
            int[] triggerRect = GameMain.spawners[i].getRect();
            int[] playerRect;
            if (intersects(playerRect = GameMain.player.getBodyRect(), triggerRect)) {
               GameMain.spawners[i].setTouching(true);
            } else {
               GameMain.spawners[i].setTouching(false);
            }
         }
      }

   }

   /**
    * Reads each array as x, y, width, height and uses strict comparisons, so rectangles that only
    * share an edge do not overlap: A at x 0 width 10 and B at x 10 fail because 0 + 10 > 10 is
    * false. A null rectangle never overlaps.
    */
   private static boolean intersects(int[] rectA, int[] rectB) {
      return rectA != null && rectB != null?(rectA[0] < rectB[0] + rectB[2] && rectA[0] + rectA[2] > rectB[0] && rectA[1] < rectB[1] + rectB[3] && rectA[1] + rectA[3] > rectB[1]):false;
   }
}
